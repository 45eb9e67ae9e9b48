/*
 * Builds and replaces the media player notification for music playback on the
 * "audio_playback_channel" notification channel. Each create call releases the previous
 * notification and cancels any pending channel request before it starts a new one.
 */
package com.vk.music.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import com.vk.bridges.AudioBridge
import com.vk.dto.music.MusicTrack
import com.vk.music.model.ModernMusicTrackModel
import com.vk.music.player.IntentPlayerHelper
import io.reactivex.disposables.Disposable

class MusicNotificationManagerProvider(private val notificationId: Int,
                                       val channelTitle: String,
                                       private val playerHelper: IntentPlayerHelper,
                                       private val trackModel: ModernMusicTrackModel) : MusicNotificationManager {
    /**
     * The current player notification; it is null until the first channel callback runs.
     */
    private var notification: MusicPlayerNotification? = null
    /**
     * The pending channel request. It is kept so that the next create call can cancel it.
     */
    private var disposable: Disposable? = null

    override fun getNotificationId() = notificationId

    override fun showSubscriptionNotification(context: Context) {
        AudioBridge.get().withNotificationChannel("subscription_push_channel") {

        }
    }

    override fun createMusicPlayerNotification(context: Context,
                                               mediaSessionCompat: MediaSessionCompat,
                                               track: MusicTrack,
                                               isContentMode: Boolean,
                                               isPlaying: Boolean,
                                               afterCreation: (Notification) -> Unit) {
        // The old notification is released first, so only one player notification is kept at a
        // time.
        notification?.release()
        // Disposing stops an older, slower channel callback from overwriting the newer
        // notification.
        disposable?.dispose()
        disposable = AudioBridge.get().withNotificationChannel("audio_playback_channel") {
            // The caller gets the Notification through onComplete, not when this method returns.
            notification = MusicPlayerNotification(
                    context = context,
                    channelId = "audio_playback_channel",
                    channelTitle = channelTitle,
                    session = mediaSessionCompat,
                    currentTrack = track,
                    isContentMode = isContentMode,
                    isPlaying = isPlaying,
                    trackModel = trackModel,
                    playerHelper = playerHelper,
                    onComplete = afterCreation
            )
        }
    }

    override fun getNotificationManager(context: Context): NotificationManager {
        // The cast assumes that NOTIFICATION_SERVICE returns a NotificationManager.
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
