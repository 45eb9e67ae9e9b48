package com.vk.music.events

import com.vk.dto.music.Playlist

/** A change of a playlist, sent on the music bus (Music.instance.bus()). */
open class PlaylistEvent(@JvmField val playlist: Playlist)

class PlaylistCreatedEvent(playlist: Playlist) : PlaylistEvent(playlist)

class PlaylistDeletedEvent(playlist: Playlist) : PlaylistEvent(playlist)

class PlaylistUpdatedEvent(playlist: Playlist) : PlaylistEvent(playlist)

class PlaylistFollowEvent(playlist: Playlist, val isFollowed: Boolean) : PlaylistEvent(playlist)
