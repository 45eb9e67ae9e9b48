package com.vk.stickers

import android.widget.AbsListView

/** Tells the list's animated stickers to hold still while the list flings or its screen is paused. */
class PauseAnimationScrollListener : AbsListView.OnScrollListener {

    private var screenPaused = false
    private var flinging = false

    /** Whether the animations hold still now. */
    val isAnimationPaused: Boolean get() = screenPaused || flinging

    fun pause() {
        screenPaused = true
    }

    fun resume() {
        screenPaused = false
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        flinging = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }
}
