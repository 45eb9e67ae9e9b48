/*
 * Draws a thin line under chosen rows of a RecyclerView. getItemOffsets reserves space below each
 * such row and onDraw paints into it. Both use the same check, so the gap and the line match.
 */
package com.vk.music.list.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vtosters.lite.R

/** Draws a line under each row that [hasSeparator] names, among those [hasDecoration] names. */
open class SeparatorItemDecorator(context: Context) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.vk_gray_light) }
    /**
     * One density unit truncated to whole pixels and never below 1. For example, density 2.75
     * gives 2 and density 0.75 gives 1.
     */
    private val height = Math.max(1, context.resources.displayMetrics.density.toInt())

    open fun hasSeparator(position: Int) = true

    open fun hasDecoration(position: Int) = true

    private fun separated(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position gets neither gap nor line.
        return position != RecyclerView.NO_POSITION && hasDecoration(position) && hasSeparator(position)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (separated(view, parent)) outRect.bottom = height
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            // Fills exactly the reserved gap, from the row's bottom edge down by height.
            if (separated(view, parent)) c.drawRect(view.left.toFloat(), view.bottom.toFloat(), view.right.toFloat(), (view.bottom + height).toFloat(), paint)
        }
    }
}
