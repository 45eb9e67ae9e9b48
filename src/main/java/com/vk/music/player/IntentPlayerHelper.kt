/*
 * Makes the immutable PendingIntents that the player notification uses. One opens the player
 * screen. Each action string gets its own broadcast to Receiver, which drives the app's player.
 */
package com.vk.music.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vk.music.common.Music
import com.vk.music.fragment.AudioPlayerFragment

/** The intents of the player's notification: opening the player screen, and the player's actions (see [Receiver]). */
class IntentPlayerHelper(private val context: Context) {

    fun open(): PendingIntent =
        PendingIntent.getActivity(context, 0, AudioPlayerFragment.createIntent(context, true), PendingIntent.FLAG_IMMUTABLE)

    /**
     * The request code is the action's hash. The explicit class means only Receiver gets the
     * broadcast.
     */
    fun action(action: String): PendingIntent = PendingIntent.getBroadcast(
        context, action.hashCode(), Intent(action).setClass(context, Receiver::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    /** Runs a notification action on the app's player. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val player = Music.Components.playerProvider().get()
            when (intent.action) {
                // Toggle reads the player's state when the broadcast arrives, so the button does
                // the opposite of the current state whatever icon the notification shows. Any
                // other action is ignored.
                TOGGLE -> if (player.isPlaying) player.pause() else player.resume()
                NEXT -> player.next()
                PREV -> player.prev()
            }
        }
    }

    companion object {
        const val TOGGLE = "com.vk.music.TOGGLE"
        const val NEXT = "com.vk.music.NEXT"
        const val PREV = "com.vk.music.PREV"
    }
}
