package com.vk.core.ui

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView

/** Draws the list's rows as cards: a shadow line under each one, while [setDrawShadow] is on. */
open class CardItemDecorator : RecyclerView.ItemDecoration() {

    private var drawShadow = true
    private val paint = Paint().apply { color = 0x1F000000 }

    fun setDrawShadow(drawShadow: Boolean) {
        this.drawShadow = drawShadow
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!drawShadow) return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            canvas.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), child.bottom + 1f, paint)
        }
    }
}
