package com.vk.music.playlist

import com.vk.dto.music.Playlist

object PlaylistsExt {

    /** The playlist a followed copy follows; the playlist itself otherwise. */
    @JvmStatic
    fun resolveOriginal(playlist: Playlist): Playlist = playlist.original ?: playlist

    /** Whether the owner may change the playlist's tracks: it is theirs, not a followed copy. */
    @JvmStatic
    fun isEditable(playlist: Playlist) = playlist.original == null
}

object PlaylistsModel {
    /** No playlist (the picker then leaves none out). */
    const val DEFAULT_PLAYLIST_ID = -1L
}
