package com.vk.newsfeed.views.poster

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.vk.newsfeed.posting.dto.PosterBackground

/** A poster's background: its colour, and its picture (moved by the parallax offset) when it has one. */
class PosterBackgroundView(context: Context) : View(context) {

    private var picture: Bitmap? = null
    private var offsetX = 0f
    private var offsetY = 0f

    fun bind(background: PosterBackground?) {
        setBackgroundColor(background?.color ?: Color.WHITE)
        picture = background?.data?.let { BitmapFactory.decodeFile(it) }
        invalidate()
    }

    /** Moves the picture by [x], [y] pixels. */
    fun setOffset(x: Float, y: Float) {
        offsetX = x
        offsetY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        picture?.let { canvas.drawBitmap(it, offsetX, offsetY, null) }
    }
}
