package com.vk.music.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import com.vk.dto.music.MusicTrack

/** Makes the player's notification. */
interface MusicNotificationManager {
    fun getNotificationId(): Int
    fun showSubscriptionNotification(context: Context)

    /** Builds the notification of [track] and hands it to [afterCreation]. */
    fun createMusicPlayerNotification(
        context: Context, mediaSessionCompat: MediaSessionCompat, track: MusicTrack, isContentMode: Boolean,
        isPlaying: Boolean, afterCreation: (Notification) -> Unit
    )

    fun getNotificationManager(context: Context): NotificationManager
}
