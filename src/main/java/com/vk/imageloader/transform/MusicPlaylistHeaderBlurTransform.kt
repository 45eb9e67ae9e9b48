package com.vk.imageloader.transform

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.core.graphics.ColorUtils

/**
 * A header's background from a cover: the picture blurred (scaled down by [radius] and back up) under a gradient
 * from the primary colour (top, half opaque) to the secondary one (bottom, opaque).
 */
class MusicPlaylistHeaderBlurTransform(private val radius: Int, private var primaryColor: Int, private var secondaryColor: Int) {

    fun setPrimaryColor(color: Int) {
        primaryColor = color
    }

    fun setSecondaryColor(color: Int) {
        secondaryColor = color
    }

    fun process(source: Bitmap): Bitmap {
        val scale = Math.max(1, radius / 8)
        val small = Bitmap.createScaledBitmap(source, Math.max(1, source.width / scale), Math.max(1, source.height / scale), true)
        val result = Bitmap.createScaledBitmap(small, source.width, source.height, true).copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint()
        paint.shader = LinearGradient(0f, 0f, 0f, result.height.toFloat(), ColorUtils.setAlphaComponent(primaryColor, 128),
            secondaryColor, Shader.TileMode.CLAMP)
        Canvas(result).drawRect(0f, 0f, result.width.toFloat(), result.height.toFloat(), paint)
        return result
    }
}
