/*
 * Plays the user's two tracks from the My music page and follows the one player notification
 * through four states: playing, paused, resumed and skipped by its own actions, and removed once
 * the player stops.
 */
package com.vk.music

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import com.vk.music.fragment.MusicFragment
import com.vtosters.lite.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's notification, as playback started from the user's page goes on. */
@RunWith(RobolectricTestRunner::class)
class PlayerNotificationTest : MusicTesting() {

    @Test
    fun followsTheTrackAndPlayStateAndItsActionsDriveThePlayer() {
        start(JSONObject().put("audios", JSONObject().put("$ME", ids(ME, 1..2))), (1..2).map { track(ME, it) })
        val page = open(R.string.music_my)
        waitFor { fragment<MusicFragment>(page).model.tracks != null }
        page.get().window.decorView.v<View>(R.id.music_play_all).performClick()
        idle()
        val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val manager = shadowOf(system)
        // Reads the notifications again on each call; single fails unless exactly one is posted.
        val shown = { manager.allNotifications.single() }
        val actions = { shown().actions.map { it.title.toString() } }
        assertEquals("audio_playback_channel", shown().channelId)
        assertEquals("Music playback", system.getNotificationChannel("audio_playback_channel").name)
        assertEquals("Song 1", shown().extras.getString(Notification.EXTRA_TITLE))
        // Action 1 toggles play and pause, and action 2 goes to the next track; the intents sent
        // below rely on this order.
        assertEquals(listOf("Previous", "Pause", "Next"), actions())
        // The ongoing flag is set only while playing and is cleared after the pause.
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)

        player.pause()
        idle()
        assertEquals(listOf("Previous", "Play", "Next"), actions())
        assertEquals(0, shown().flags and Notification.FLAG_ONGOING_EVENT)

        // Sending the actions' pending intents drives the player just as the buttons would.
        shown().actions[1].actionIntent.send()
        idle()
        assertTrue(player.isPlaying)
        shown().actions[2].actionIntent.send()
        idle()
        assertEquals("Song 2", shown().extras.getString(Notification.EXTRA_TITLE))

        player.stop()
        idle()
        // singleOrNull gives null when no notification is left.
        assertNull(manager.allNotifications.singleOrNull())
    }
}
