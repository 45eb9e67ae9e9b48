/*
 * Draws bars along the bottom of its bounds that move while the view's state includes activated.
 * onStateChange switches playing on or off from the state set. While playing, draw keeps the
 * motion going by scheduling its own invalidation about every 50 ms, and stopping unschedules that
 * tick. The Builder reads the bar count, sizes, spacing and colour from resources, with three bars
 * by default.
 */
package com.vk.core.drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.content.ContextCompat

/** The playing mark: bars that rise and fall while the drawable is activated, and stay low otherwise. */
class PlayingDrawable private constructor(
    private val bars: Int,
    private val barWidth: Int,
    private val maxHeight: Int,
    private val minHeight: Int,
    color: Int,
    private val spacing: Int
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private var playing = false
    private val tick = Runnable { invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val time = SystemClock.uptimeMillis() / 150.0
        for (i in 0 until bars) {
            // Each bar follows a sine wave shifted 1.7 radians per bar, on a clock that advances
            // one radian every 150 ms, and level maps it into 0..1; with min 4 and max 12 px,
            // level 0.5 gives height 4 + 8 * 0.5 = 8.
            val level = if (playing) 0.5 + 0.5 * Math.sin(time + i * 1.7) else 0.0
            val height = minHeight + ((maxHeight - minHeight) * level).toInt()
            val left = bounds.left + i * (barWidth + spacing)
            canvas.drawRect(left.toFloat(), (bounds.bottom - height).toFloat(), (left + barWidth).toFloat(), bounds.bottom.toFloat(), paint)
        }
        if (playing) scheduleSelf(tick, SystemClock.uptimeMillis() + 50)
    }

    /**
     * Stateful, so the view passes its state set, activated included, to onStateChange.
     */
    override fun isStateful() = true

    override fun onStateChange(state: IntArray): Boolean {
        val activated = android.R.attr.state_activated in state
        // Returning false when nothing changed tells the framework no redraw is needed.
        if (activated == playing) return false
        playing = activated
        if (!playing) unscheduleSelf(tick)
        return true
    }

    /** Whether the bars move. */
    fun isPlaying() = playing

    /**
     * With 3 bars of 4 px and 2 px spacing, the width is 3 * 4 + 2 * 2 = 16 px.
     */
    override fun getIntrinsicWidth() = bars * barWidth + (bars - 1) * spacing
    override fun getIntrinsicHeight() = maxHeight
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    class Builder(private val context: Context) {
        private var bars = 3
        private var barWidth = 0
        private var maxHeight = 0
        private var minHeight = 0
        private var color = 0
        private var spacing = 0

        fun setBarCountRes(id: Int) = apply { bars = context.resources.getInteger(id) }
        fun setBarWidthRes(id: Int) = apply { barWidth = context.resources.getDimensionPixelSize(id) }
        fun setMaxBarHeightRes(id: Int) = apply { maxHeight = context.resources.getDimensionPixelSize(id) }
        fun setMinBarHeightRes(id: Int) = apply { minHeight = context.resources.getDimensionPixelSize(id) }
        fun setColorRes(id: Int) = apply { color = ContextCompat.getColor(context, id) }
        fun setBarSpacingRes(id: Int) = apply { spacing = context.resources.getDimensionPixelSize(id) }
        fun build(): Drawable = PlayingDrawable(bars, barWidth, maxHeight, minHeight, color, spacing)
    }
}
