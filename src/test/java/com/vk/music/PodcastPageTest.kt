/*
 * Opens a podcast page from the launcher against a store holding one podcast with a trailer and
 * two episodes, each with 30 seconds of progress. It checks the header's subscribe and
 * notification buttons, sharing, the collapsed description, the trailer's remaining time, and
 * playing, menus and navigation from episode rows. The tall screen qualifier lets every row be
 * laid out at once. A second test stops the server before a toggle to check the error path.
 */
package com.vk.music

import android.content.Intent
import android.text.Spanned
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.view.links.LinkedTextView
import com.vk.music.podcasts.page.PodcastFragment
import com.vtosters.lite.ExpandTextSpan
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A podcast's page (PodcastFragment with its header, description, trailer and episode rows), from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class PodcastPageTest : MusicTesting() {

    /**
     * 23 characters repeated 8 times gives 184, long enough for the description to be collapsed.
     */
    private val description = "A podcast about music. ".repeat(8)

    @Test
    fun headerSubscribesAndNotifiesAndTheRowsPlayTheirEpisodes() {
        // The trailer is track 1_100 and the episodes are 1_101 and 1_102.
        val podcast = JSONObject().put("title", "Talks").put("category", "Music").put("description", description)
            .put("owners_text", "By Ann").put("owners", JSONArray().put(JSONObject().put("photo", ""))).put("trailer", "1_100")
            .put("episodes", ids(1, 101..102)).put("notifications_available", true)
        // Every stored track is a podcast episode with a progress of 30_000.
        start(JSONObject().put("podcasts", JSONObject().put("1", podcast)),
            (100..102).map { track(1, it, "is_podcast" to true, "episode" to JSONObject().put("progress", 30_000)) })
        val screen = open(R.string.music_podcast)
        val page = fragment<PodcastFragment>(screen)
        val view = screen.get().window.decorView
        waitFor { page.info != null }
        idle()
        assertEquals("Talks", text(view, R.id.title))
        assertEquals("Music", text(view, R.id.category))
        val subscribe = view.v<CheckedTextView>(R.id.subscription_button)
        val notifications = view.v<CheckedTextView>(R.id.notifications_button)
        assertEquals(app.getString(R.string.podcasts_subscribe), subscribe.text.toString())
        // Before subscribing, the notifications button is hidden and the info container is shown;
        // subscribing swaps the two.
        assertEquals(View.GONE, notifications.visibility)
        assertEquals(View.VISIBLE, view.v<View>(R.id.info_container).visibility)

        subscribe.performClick()
        waitFor { subscribe.isChecked }
        assertEquals(app.getString(R.string.podcasts_unsubscribe), subscribe.text.toString())
        assertEquals(View.VISIBLE, notifications.visibility)
        assertEquals(View.GONE, view.v<View>(R.id.info_container).visibility)
        // The flags are read back from the server's store, which shows the requests reached it.
        val stored = server.store.getJSONObject("podcasts").getJSONObject("1")
        assertTrue(stored.getBoolean("is_subscribed"))
        notifications.performClick()
        waitFor { notifications.isChecked }
        assertTrue(stored.getBoolean("notifications_enabled"))
        assertNotNull(find<TextView>(view) { it.text.toString() == app.getString(R.string.music_notifications_enabled) })

        // The toolbar's first item is share, which starts a chooser.
        view.v<Toolbar>(R.id.toolbar).menu.getItem(0).let { view.v<Toolbar>(R.id.toolbar).menu.performIdentifierAction(it.itemId, 0) }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.get()).nextStartedActivity.action)

        val list = view.v<RecyclerView>(R.id.list)
        val text = list.getChildAt(0).findViewById<LinkedTextView>(R.id.text)
        // The description starts collapsed; clicking its ExpandTextSpan replaces the text with the
        // full string.
        assertTrue(text.text.length < description.length)
        (text.text as Spanned).getSpans(0, text.text.length, ExpandTextSpan::class.java)[0].onClick(text)
        assertEquals(description, text.text.toString())

        val trailer = list.getChildAt(1)
        // 30_000 ms of progress is 00:30, and 200 s minus 30 s leaves 170 s, shown as 02:50.
        assertEquals("00:30 · 02:50 left", trailer.findViewById<TextView>(R.id.duration).text.toString())
        val episode = list.getChildAt(2)
        // Child 2 is episode 101; its queue holds both episodes but not the trailer.
        episode.findViewById<View>(R.id.action_button).performClick()
        assertEquals("Song 101", player.currentTrack()!!.title)
        assertEquals(listOf("Song 101", "Song 102"), player.getActualTrackList().map { it.track.title })
        assertTrue(episode.findViewById<View>(R.id.playing_indicator).isActivated)
        // The other episode's indicator stays gone while 101 plays, and a second tap pauses and
        // deactivates it.
        assertEquals(View.GONE, list.getChildAt(3).findViewById<View>(R.id.playing_indicator).visibility)
        episode.findViewById<View>(R.id.action_button).performClick()
        assertFalse(player.isPlaying)
        assertFalse(episode.findViewById<View>(R.id.playing_indicator).isActivated)

        idle()
        // After idling, rows may be rebound, so the trailer's view is looked up again by adapter
        // position.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.play_button).performClick()
        assertEquals("Song 100", player.currentTrack()!!.title)
        idle()
        // While the trailer plays, its play button's content description becomes the pause label.
        assertEquals(app.getString(R.string.podcast_trailer_pause), list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.play_button).contentDescription)

        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.more_button).performClick()
        assertNotNull(dialog())
        dialog()!!.dismiss()
        episode.performClick()
        // Tapping the episode row itself opens a screen with track id 101.
        assertEquals(101, shadowOf(screen.get()).nextStartedActivity.getBundleExtra("navigator_args")!!.getInt("track_id"))
    }

    @Test
    fun aFailedToggleTellsWhyAndLeavesTheButtonUsable() {
        // The podcast starts subscribed, so the notifications button is shown.
        start(JSONObject().put("podcasts", JSONObject().put("1", JSONObject().put("title", "Talks").put("is_subscribed", true)
            .put("notifications_available", true))))
        val screen = open(R.string.music_podcast)
        waitFor { fragment<PodcastFragment>(screen).info != null }
        val notifications = screen.get().window.decorView.v<CheckedTextView>(R.id.notifications_button)
        server.stop()
        notifications.performClick()
        // The button is disabled while the request is pending; the network error brings a toast,
        // re-enables the button and leaves it unchecked.
        assertFalse(notifications.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
        assertTrue(notifications.isEnabled)
        assertFalse(notifications.isChecked)
    }
}
