package com.vk.libvideo.autoplay

/** A video of a list that plays as it shows. */
interface AutoPlay {
    fun isPlaying(): Boolean
}
