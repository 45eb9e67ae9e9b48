package com.vk.libvideo.autoplay

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView

/** Follows which video of a list is in focus as it scrolls (the list's [AutoPlayProvider] gives them). */
class VideoRecyclerViewHelper(private val activity: Activity, private val provider: AutoPlayProvider) : RecyclerView.OnScrollListener() {

    private var current: AutoPlay? = null
    private var stopped = false

    fun getCurrentAutoPlay(): AutoPlay? = current

    /** Takes the video at [position] as the one in focus. */
    fun playAt(position: Int) {
        current = if (position in 0 until provider.itemCount) provider.getAutoPlay(position) else null
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !stopped && !activity.isFinishing) playAt(provider.getFocusedPosition())
    }

    fun pause() {
        current = null
    }

    fun resume() {
        stopped = false
        playAt(provider.getFocusedPosition())
    }

    fun stop() {
        stopped = true
        current = null
    }

    fun release() = stop()
}
