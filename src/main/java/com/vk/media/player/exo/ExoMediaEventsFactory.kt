package com.vk.media.player.exo

import com.google.android.exoplayer2.ExoPlaybackException
import com.vk.metrics.eventtracking.Event

/** The tracker's events for the player. */
object ExoMediaEventsFactory {

    /** The event for a playback error: a video renderer's, or another. */
    fun createErrorEvent(e: ExoPlaybackException, isVideoError: Boolean): Event? =
        Event(if (isVideoError) "video_player_video_error" else "video_player_error_${e.type}", Event.LogType.ALWAYS)
}
