package com.vk.music.player

import com.vk.dto.music.MusicTrack

enum class PlayState { IDLE, PLAYING, PAUSED, STOPPED }

/** Actions the player may allow or not for a track. */
enum class PlayerAction { repeat, shuffle }

/** The repeat mode. */
enum class LoopMode { NONE, TRACK, LIST }

/** A track in the player's queue. */
class PlayerTrack(val track: MusicTrack)

/** The current track, its duration and position (ms) and the actions allowed for it. */
class TrackInfo(val track: MusicTrack, val duration: Int, val position: Int, private val actions: Set<PlayerAction>) {

    /** Whether all of [action] are allowed. */
    fun allows(vararg action: PlayerAction) = actions.containsAll(action.asList())
}
