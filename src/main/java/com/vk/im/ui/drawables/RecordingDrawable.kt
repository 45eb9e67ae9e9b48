/*
 * Animated drawable of three rounded vertical bars whose height and opacity pulse along a sine
 * wave. start posts a FrameTicker through scheduleSelf about every 16 ms, and each tick advances
 * phase and invalidates. draw then sizes each bar from the phase. setVisible starts or stops the
 * loop, and bar metrics are recomputed on every bounds change.
 */
package com.vk.im.ui.drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.vk.core.util.Screen
import kotlin.math.sin

class RecordingDrawable(color: Int) : Drawable(), Animatable {
    private companion object {
        const val DEFAULT_BAR_COUNT = 3
    }

    private var minHeight: Float = 0f
    private var maxHeight: Float = 0f
    private var minAlpha: Float = 0f
    private var maxAlpha: Float = 0f

    private val ticker = FrameTicker()

    private var running = false
    private var phase = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Overall alpha, kept apart from paint.alpha because drawBar overwrites that for each bar.
     */
    private var alpha: Int = 0xFF

    private var barCount: Int = DEFAULT_BAR_COUNT
    private var barWidth: Int = 0
    private var barHeight: Int = 0
    private val barRadius = Screen.dp(1.5f).toFloat()
    private var barGap: Int = Screen.dp(3)
    private val barRect = RectF()

    init {
        paint.color = color or 0
        // The color's own alpha becomes the overall alpha, which drawBar multiplies into each
        // bar's opacity.
        setAlpha(Color.alpha(color))
    }

    /*
     * Drawable methods
     */

    override fun isStateful() = true

    override fun onBoundsChange(r: Rect) = updateBounds()

    override fun getIntrinsicWidth() = -1

    override fun getIntrinsicHeight() = -1

    override fun draw(canvas: Canvas) {
        val r = bounds

        for (i in 0 until barCount) {
            // Bars use a fixed 3dp width and 3dp gap, so three bars span 15dp from the left edge
            // whatever the bounds width.
            barRect.left = r.left + (barWidth + barGap) * i.toFloat()
            barRect.top = r.top.toFloat()
            barRect.right = barRect.left + barWidth
            barRect.bottom = barRect.top + barHeight

            // Calculate bar height from amplitude and scale into bounds
            val a = (sin(phase + (barCount - i + 1)) + 1).toFloat() / 2
            drawBar(canvas, barRect, a)
        }
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = alpha

    override fun setColorFilter(cf: ColorFilter?) {
        paint.colorFilter = cf
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /*
     * Animatable methods
     */

    override fun isRunning(): Boolean {
        return running
    }

    override fun start() {
        // Repeated start calls do not schedule a second ticker.
        if (running) return
        running = true

        scheduleTick()
    }

    override fun stop() {
        if (!running) return
        running = false

        unscheduleTick()
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) start() else stop()
        return super.setVisible(visible, restart)
    }

    /*
     * Render methods
     */

    private fun updateBounds() {
        val r = bounds
        barWidth = Screen.dp(3)
        // At peak a bar fills the full bounds height, and at its lowest it drops to 45%; 20px
        // bounds give 9 to 20px.
        barHeight = r.height()
        minHeight = barHeight * 0.45f
        maxHeight = 1f * barHeight
        minAlpha = 0.4f
        maxAlpha = 1f

        invalidateSelf()
    }

    private fun drawBar(canvas: Canvas, r: RectF, amplitude: Float) {
        val alphaScale = alpha / 255f
        val height = r.height()
        val heightParam = minHeight + amplitude * (maxHeight - minHeight)
        // Shrinks the rect evenly about its vertical center; height 20 and amplitude 0 give
        // heightParam 9, so top moves down 5.5.
        r.top += (height - heightParam) / 2
        r.bottom = r.top + heightParam
        val alphaParam = minAlpha + amplitude * (maxAlpha - minAlpha)
        // Opacity runs from 0.4 to 1 with amplitude, scaled by overall alpha; alpha 255 and
        // amplitude 0.5 give 0.7 * 255 = 178.
        paint.alpha = (alphaParam * alphaScale * 255).toInt()

        canvas.drawRoundRect(
            r,
            barRadius,
            barRadius,
            paint,
        )
    }

    private fun advancePhase() {
        phase += 0.15f
        invalidateSelf()
    }

    private fun scheduleTick() {
        scheduleSelf(ticker, SystemClock.uptimeMillis() + 16)
    }

    private fun unscheduleTick() {
        unscheduleSelf(ticker)
    }

    private inner class FrameTicker : Runnable {
        override fun run() {
            // A tick that fires after stop ends the loop without rescheduling.
            if (!running) return

            advancePhase()
            scheduleTick()
        }
    }
}
