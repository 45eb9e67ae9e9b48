package com.vk.music.podcasts.page

import com.vk.dto.music.MusicTrack
import com.vk.dto.podcast.PodcastInfo
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerListener
import com.vk.music.player.TrackInfo

/** What a podcast page's parts ask of the page: its state, the player's, and the actions on the podcast and its episodes. */
interface PodcastScreenContract {
    /** The player's state and track, as last told. */
    val playState: PlayState?
    val trackInfo: TrackInfo?

    fun onToolbarMenuClick()
    fun isSubscribed(): Boolean
    fun isNotificationsEnabled(): Boolean
    fun isNotificationsAvailable(): Boolean
    fun toggleSubscription(onResult: (Boolean) -> Unit, onError: (Throwable) -> Unit)
    fun toggleNotifications(onResult: (Boolean) -> Unit, onError: (Throwable) -> Unit)
    fun openEpisode(track: MusicTrack)
    fun togglePlayback(track: MusicTrack, context: MusicPlaybackLaunchContext)
    fun showTrackMenu(track: MusicTrack)
    fun addPlayerListener(listener: PlayerListener, notifyNow: Boolean)
    fun removePlayerListener(listener: PlayerListener)
}
