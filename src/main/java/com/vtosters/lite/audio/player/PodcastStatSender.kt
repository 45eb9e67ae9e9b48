package com.vtosters.lite.audio.player

import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker
import com.vk.music.player.PlayerModel

/** Counts how long a podcast episode is shown in the player: from [onPlayerShown] to [onPlayerHidden]. */
object PodcastStatSender {

    private var shownAt = 0L
    private var episode: String? = null

    @JvmStatic
    fun onPlayerShown(playerModel: PlayerModel) {
        episode = playerModel.currentTrack()?.takeIf { it.isPodcast }?.A1()
        shownAt = System.currentTimeMillis()
    }

    @JvmStatic
    fun onPlayerHidden(playerModel: PlayerModel) {
        val id = episode ?: return
        episode = null
        VkTracker.logEvent(Event("podcast_player_view:$id:${(System.currentTimeMillis() - shownAt) / 1000}", Event.LogType.ALWAYS))
    }
}
