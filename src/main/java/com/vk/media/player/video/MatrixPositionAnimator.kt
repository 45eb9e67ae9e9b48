package com.vk.media.player.video

import android.animation.ValueAnimator
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import kotlin.math.max
import kotlin.math.min

/**
 * Moves the provider's video between two places on the screen: from [from] (the video shown there as [fromScale]
 * says, [fromOffset] pixels lower) to [to] (by default [toView]'s place, shown as [toScale], [toOffset] lower), or
 * back when [reverse]. The video's view is scaled and moved; without [from] it stays in place.
 */
class MatrixPositionAnimator(
    private val from: Rect?,
    private val to: Rect?,
    private val fromScale: ImageView.ScaleType?,
    private val fromOffset: Int,
    private val toView: View,
    private val toScale: ImageView.ScaleType?,
    private val toOffset: Int,
    reverse: Boolean,
    private val provider: MatrixProvider
) : ValueAnimator() {

    init {
        if (reverse) setFloatValues(1f, 0f) else setFloatValues(0f, 1f)
        addUpdateListener { place(it.animatedValue as Float) }
    }

    private fun place(progress: Float) {
        val view = provider.videoView() ?: return
        val start = contentRect(from ?: return, fromScale, fromOffset)
        val end = contentRect(to ?: screenRect(toView), toScale, toOffset)
        view.pivotX = 0f
        view.pivotY = 0f
        view.translationX = 0f
        view.translationY = 0f
        val own = screenRect(view)
        if (own.width() == 0 || own.height() == 0) return
        val lerp = { a: Float, b: Float -> a + (b - a) * progress }
        view.scaleX = lerp(start.width(), end.width()) / own.width()
        view.scaleY = lerp(start.height(), end.height()) / own.height()
        view.translationX = lerp(start.left, end.left) - own.left
        view.translationY = lerp(start.top, end.top) - own.top
    }

    /** Where the video shows in [rect] as [scale] says: cropped to fill it, else fitted in it. */
    private fun contentRect(rect: Rect, scale: ImageView.ScaleType?, offset: Int): RectF {
        val width = provider.contentWidth.toFloat()
        val height = provider.contentHeight.toFloat()
        val ratio = if (scale == ImageView.ScaleType.CENTER_CROP) {
            max(rect.width() / width, rect.height() / height)
        } else {
            min(rect.width() / width, rect.height() / height)
        }
        val x = rect.exactCenterX() - width * ratio / 2
        val y = rect.exactCenterY() - height * ratio / 2 + offset
        return RectF(x, y, x + width * ratio, y + height * ratio)
    }

    private fun screenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
