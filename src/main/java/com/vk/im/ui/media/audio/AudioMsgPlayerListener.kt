package com.vk.im.ui.media.audio

/** Hears of each change of the voice message player: its track, play state and progress. */
interface AudioMsgPlayerListener {
    fun onPlayerStateChanged(player: AudioMsgPlayer)
}
