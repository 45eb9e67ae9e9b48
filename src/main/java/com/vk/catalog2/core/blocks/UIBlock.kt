package com.vk.catalog2.core.blocks

import com.vk.dto.music.MusicTrack

/** An item a catalog shows. */
open class UIBlock

class UIBlockMusicTrack(private val track: MusicTrack) : UIBlock() {
    fun getTrack() = track
}
