package com.vtosters.lite.audio.player

import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker
import com.vk.music.player.PlayerModel

/** Counts how long a podcast episode is shown in the player: from [b] (the player is shown) to [a] (hidden). */
object PodcastStatSender {

    private var shownAt = 0L
    private var episode: String? = null

    @JvmStatic
    fun b(playerModel: PlayerModel) {
        episode = playerModel.currentTrack()?.takeIf { it.isPodcast }?.A1()
        shownAt = System.currentTimeMillis()
    }

    @JvmStatic
    fun a(playerModel: PlayerModel) {
        val id = episode ?: return
        episode = null
        VkTracker.logEvent(Event("podcast_player_view:$id:${(System.currentTimeMillis() - shownAt) / 1000}", Event.LogType.ALWAYS))
    }
}
