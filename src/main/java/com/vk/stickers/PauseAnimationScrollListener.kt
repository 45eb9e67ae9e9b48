package com.vk.stickers

import android.widget.AbsListView

/** The feed list's scroll listener, paused and resumed with its screen. */
class PauseAnimationScrollListener : AbsListView.OnScrollListener {

    fun pause() {
    }

    fun resume() {
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }
}
