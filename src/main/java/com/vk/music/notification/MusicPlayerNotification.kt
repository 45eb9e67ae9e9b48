package com.vk.music.notification

import android.app.Notification
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.vk.dto.music.MusicTrack
import com.vk.music.model.ModernMusicTrackModel
import com.vk.music.player.IntentPlayerHelper
import com.vtosters.lite.R

/**
 * The player's notification for [currentTrack]: its title and artist, play or pause after [isPlaying], previous
 * and next but in content mode (podcasts); it opens the player screen. It is handed to [onComplete] at once.
 */
class MusicPlayerNotification(
    context: Context, channelId: String, channelTitle: String, session: MediaSessionCompat, currentTrack: MusicTrack,
    isContentMode: Boolean, isPlaying: Boolean, trackModel: ModernMusicTrackModel, playerHelper: IntentPlayerHelper,
    onComplete: (Notification) -> Unit
) {
    init {
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.logo_vk_80)
            .setContentTitle(currentTrack.title)
            .setContentText(currentTrack.artist)
            .setSubText(channelTitle)
            .setContentIntent(playerHelper.open())
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        if (!isContentMode) {
            builder.addAction(R.drawable.ic_skip_previous_24, context.getString(R.string.music_previous), playerHelper.action(IntentPlayerHelper.PREV))
        }
        builder.addAction(
            if (isPlaying) R.drawable.ic_pause_24 else R.drawable.ic_play_24,
            context.getString(if (isPlaying) R.string.music_pause else R.string.music_play),
            playerHelper.action(IntentPlayerHelper.TOGGLE)
        )
        if (!isContentMode) {
            builder.addAction(R.drawable.ic_skip_next_24, context.getString(R.string.music_next), playerHelper.action(IntentPlayerHelper.NEXT))
        }
        builder.setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(if (isContentMode) 0 else 1))
        onComplete(builder.build())
    }

    /** Nothing is held past the constructor (the notification has no cover to load). */
    fun release() = Unit
}
