package com.vk.libvideo.autoplay

import androidx.recyclerview.widget.RecyclerView

/** A list whose videos play as they show: its rows, the one in focus, and the video at a position. */
interface AutoPlayProvider {
    val itemCount: Int
    fun getFocusedPosition(): Int
    fun getRecyclerView(): RecyclerView?
    fun getRef(position: Int): String?
    fun getAutoPlay(position: Int): AutoPlay
}
