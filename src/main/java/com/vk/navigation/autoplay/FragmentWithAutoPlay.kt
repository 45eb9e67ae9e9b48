package com.vk.navigation.autoplay

/** A screen that plays the videos of its list as they show. */
interface FragmentWithAutoPlay {
    fun isAutoPlayActive(): Boolean
    fun onPauseAutoPlay()
    fun scrollAutoPlayTo(position: Int)
}
