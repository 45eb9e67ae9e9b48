/*
 * Creates the music notification channels on demand and runs a caller's block after them, both as
 * one task on the main thread, through the one shared instance.
 */
package com.vk.bridges

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.vk.core.util.AppContextHolder
import com.vtosters.lite.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The music area's notification channels. */
class AudioBridge private constructor() {

    /** Creates the channel [id] if missing, then runs [block], on the main thread; disposing first cancels both. */
    fun withNotificationChannel(id: String, block: () -> Unit): Disposable = AndroidSchedulers.mainThread().scheduleDirect {
        val context = AppContextHolder.context
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on, so on older systems only block runs; a channel
        // that already exists is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(id) == null) {
            // Only the id "audio_playback_channel" gets the playback name; any other id gets the
            // subscription name.
            val name = context.getString(if (id == "audio_playback_channel") R.string.music_channel_playback else R.string.music_channel_subscription)
            manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW))
        }
        // block runs after the check, so it can count on the channel being there.
        block()
    }

    companion object {
        private val instance = AudioBridge()

        @JvmStatic
        fun get() = instance
    }
}
