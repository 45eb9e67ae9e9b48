package com.vk.music.view.w

import android.content.Context
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

/** The player pager's scroller: with [fixed], each page change takes the same, slow, time. */
class AudioPlayerFixedSpeedScrollerHelper(context: Context, private val fixed: Boolean) : Scroller(context, DecelerateInterpolator()) {

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) =
        super.startScroll(startX, startY, dx, dy, if (fixed) FIXED_DURATION else duration)

    companion object {
        const val FIXED_DURATION = 600
    }
}
