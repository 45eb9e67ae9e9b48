/*
 * Animated typing indicator of three dots in a row whose radius and opacity pulse along a sine
 * wave, each dot offset in phase. start and stop run a ticker that reschedules itself about every
 * 16 ms, and each tick advances phase and invalidates. setVisible drives start and stop. Dot cell
 * sizes and radius limits are derived from bounds in updateBounds, which runs on each bounds
 * change.
 */
package com.vk.im.ui.drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.sin

class TypingDrawable(color: Int) : Drawable(), Animatable {
    private companion object {
        const val DOTS_COUNT = 3
    }

    private var minRadius: Float = 0f
    private var maxRadius: Float = 0f

    private var minAlpha: Float = 0f
    private var maxAlpha: Float = 0f

    private val ticker = FrameTicker()

    private var running = false
    private var phase = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var alpha: Int = 0xFF

    private var dotWidth: Int = 0
    private var dotHeight: Int = 0
    private val dotRect = Rect()
    private var dotCount: Int = DOTS_COUNT
    /**
     * The gap stays zero, so the three dot cells split the bounds width evenly.
     */
    private var dotGap = 0

    init {
        paint.color = color or 0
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

        for (i in 0 until dotCount) {
            // Each dot has its own cell, and the circle is drawn centered in it.
            dotRect.left = r.left + (dotWidth + dotGap) * i
            dotRect.top = r.top
            dotRect.right = dotRect.left + dotWidth
            dotRect.bottom = dotRect.top + dotHeight

            // Calculate dot size from amplitude and scale into bounds
            val a = (sin(phase + (dotCount - i + 1)) + 1).toFloat() / 2
            drawDot(canvas, dotRect, a)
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
        // Integer division gives equal cells; 30px by 10px bounds give dotWidth 10, dotSize 10 and
        // a radius range of 4.4 to 6.6.
        dotWidth = (r.width() - dotGap * (dotCount - 1)) / dotCount
        dotHeight = r.height()
        val dotSize = minOf(dotWidth, dotHeight).toFloat()
        minRadius = dotSize * 0.44f
        maxRadius = dotSize * 0.66f
        minAlpha = 0.4f
        maxAlpha = 1f

        invalidateSelf()
    }

    private fun drawDot(canvas: Canvas, r: Rect, amplitude: Float) {
        val alphaScale = alpha / 255f
        val centerX = r.exactCenterX()
        val centerY = r.exactCenterY()
        val radiusParam = minRadius + amplitude * (maxRadius - minRadius)
        val alphaParam = minAlpha + amplitude * (maxAlpha - minAlpha)
        // Opacity follows the same amplitude from 0.4 to 1, multiplied by the overall alpha set
        // through setAlpha.
        paint.alpha = (alphaParam * alphaScale * 255).toInt()

        // radiusParam is halved, so the drawn radius is 22% to 33% of the cell's smaller side; in
        // the 10px example that is 2.2 to 3.3px, inside the cell.
        canvas.drawCircle(
            centerX,
            centerY,
            radiusParam / 2,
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
            // Ends the loop if stop ran before this tick fired; otherwise the tick advances and
            // reschedules itself.
            if (!running) return

            advancePhase()
            scheduleTick()
        }
    }
}
