package com.vk.music.playlist

import com.vk.dto.music.Playlist

object PlaylistsExt {

    /** The playlist a followed copy follows; the playlist itself otherwise. */
    @JvmStatic
    fun resolveOriginal(playlist: Playlist): Playlist = playlist.original ?: playlist
}
