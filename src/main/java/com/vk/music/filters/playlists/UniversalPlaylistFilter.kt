package com.vk.music.filters.playlists

import com.vk.dto.music.Playlist
import com.vk.music.playlist.PlaylistsExt

object UniversalPlaylistFilter {

    /** The index in [list] of the playlist that is [playlist] or follows the same original; -1 if none. */
    @JvmStatic
    fun indexOf(playlist: Playlist, list: List<Playlist>?): Int {
        val original = PlaylistsExt.resolveOriginal(playlist)
        return list.orEmpty().indexOfFirst {
            val other = PlaylistsExt.resolveOriginal(it)
            other.id == original.id && other.ownerId == original.ownerId
        }
    }
}
