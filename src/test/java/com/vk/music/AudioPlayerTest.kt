/*
 * Loads the user's page from the local server and clicks "play all" so something is playing. The
 * player screen is then opened from the launcher. Its buttons, the add-to-playlist picker, the
 * podcast layout and closing on stop are checked against the shared player. When nothing plays,
 * the screen finishes at once.
 */
package com.vk.music

import android.app.Activity
import android.view.View
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.vk.music.fragment.MusicFragment
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The player screen, opened from the launcher after the user's page started playback. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest : MusicTesting() {

    /**
     * Kept so the add-to-playlist check can see the still-open page gain the track.
     */
    private lateinit var myPage: MusicFragment

    private fun playMyMusic(vararg tracks: JSONObject) {
        val playlist = JSONObject().put("id", 7).put("owner_id", ME).put("title", "Road")
        // Audio ids have the form owner_id, for example "${ME}_1"; the one playlist has id 7 and
        // belongs to the user.
        start(JSONObject().put("audios", JSONObject().put("$ME", JSONArray(tracks.map { "${ME}_${it.getInt("id")}" })))
            .put("playlists", JSONArray().put(playlist)), tracks.toList())
        val page = open(R.string.music_my)
        myPage = fragment(page)
        // Play all is clicked only after the tracks have loaded.
        waitFor { myPage.model.tracks != null }
        page.get().window.decorView.v<View>(R.id.music_play_all).performClick()
        idle()
    }

    @Test
    fun showsTheTrackAndItsButtonsAddsItToAPlaylistAndClosesWhenPlaybackStops() {
        playMyMusic(track(ME, 1), track(ME, 2))
        val screen = open(R.string.music_player).get()
        val view = screen.window.decorView
        assertEquals("Song 1", text(view, R.id.audio_player_title))
        assertEquals("Pause", view.v<View>(R.id.audio_player_play).contentDescription)

        val loop = view.v<View>(R.id.btn_loop)
        // Each click moves the loop mode on: the first click repeats the list and the second
        // repeats the track, which also selects the button.
        loop.performClick()
        assertEquals("Repeating the list", loop.contentDescription)
        loop.performClick()
        assertEquals("Repeating the track", loop.contentDescription)
        assertTrue(loop.isSelected)
        val shuffle = view.v<View>(R.id.btn_rnd)
        shuffle.performClick()
        assertEquals("Shuffle is on", shuffle.contentDescription)
        assertTrue(player.isShuffled)

        // The play button toggles, so here it pauses and its description changes back to "Play".
        view.v<View>(R.id.audio_player_play).performClick()
        assertFalse(player.isPlaying)
        assertEquals("Play", view.v<View>(R.id.audio_player_play).contentDescription)

        // Add to playlist: the picker lists the user's playlists, the one picked gets the track; the user's page
        // (still open) shows it first.
        view.v<View>(R.id.audio_player_add).performClick()
        // The add button starts the picker for a result, so the test launches it itself and hands
        // its result back below.
        val request = shadowOf(screen).nextStartedActivityForResult
        val picker = launch(request.intent).get()
        val list = picker.window.decorView.let { find<ListView>(it) { true } }!!
        // The store holds one playlist, so the picker lists one row.
        waitFor { list.adapter.count == 1 }
        list.performItemClick(list, 0, 0)
        // The result is delivered to the player screen by hand, as Robolectric does not route it
        // on its own.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        waitFor { ShadowToast.getTextOfLatestToast() == "Added to the playlist" }
        assertEquals("[\"${ME}_1\"]", server.store.getJSONArray("playlists").getJSONObject(0).getJSONArray("audios").toString())
        // Song 1 is now listed twice: the playlist's added copy first, then the user's original
        // list.
        assertEquals(listOf("Song 1", "Song 1", "Song 2"), myPage.model.tracks.map { it.title })

        player.stop()
        // Stopping playback finishes the player screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withNothingPlayingTheScreenCloses() {
        start()
        assertTrue(open(R.string.music_player).get().isFinishing)
    }

    @Test
    fun aPodcastHasItsSkinAndEpisodePageUntilAMusicTrackPlays() {
        // The first track is a podcast, so the screen opens in its podcast form.
        playMyMusic(track(ME, 1, "is_podcast" to true), track(ME, 2))
        val view = open(R.string.music_player).get().window.decorView
        val pager = view.v<ViewPager>(R.id.pager)
        assertEquals(View.GONE, view.v<View>(R.id.btn_loop).visibility)
        // A podcast has three pages and shows the tab labels, with the loop button gone.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(View.VISIBLE, view.v<View>(R.id.ll_tabs_text).visibility)

        player.next()
        idle()
        assertEquals("Song 2", text(view, R.id.audio_player_title))
        assertEquals(View.VISIBLE, view.v<View>(R.id.btn_loop).visibility)
        // Once a music track plays, the pager drops to two pages and the tabs hide again.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(View.GONE, view.v<View>(R.id.ll_tabs_text).visibility)
    }
}
