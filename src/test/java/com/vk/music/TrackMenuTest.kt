/*
 * Opens a catalog with one "Top" section and drives each action in a track row's menu against the
 * local server, checking the store, the queue, toasts and the screens started. The store holds
 * tracks 2_1 (on album 9), 2_2, restricted 2_3 and the user's 1_50, the user's playlist "Mine",
 * album 9 and a group the user administers. A second test checks the reduced menu of the
 * restricted track, and a third opens an artist page from a track with two artists. Menus are
 * found by clicking a row's more button and reading the dialog's list.
 */
package com.vk.music

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.vk.dto.music.Playlist
import com.vk.music.artists.MusicArtistFragment
import com.vk.music.fragment.MusicCatalogFragment
import com.vk.music.fragment.MusicFragment
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** A track's menu (MusicTrackBottomSheetClickListener) from a catalog row, and the artist page it opens. */
@RunWith(RobolectricTestRunner::class)
class TrackMenuTest : MusicTesting() {

    private lateinit var screen: ActivityController<out Activity>

    private fun openCatalog(vararg extra: JSONObject) {
        val album = JSONObject().put("id", 9).put("owner_id", 2).put("title", "Album")
        // Extra tracks are appended after 1_50, so the first extra is row 4.
        val tracks = listOf(track(2, 1, "album" to album), track(2, 2), track(2, 3, "content_restricted" to true), track(ME, 50)) + extra
        // The section's audio ids are built from each track's owner_id and id, so they always
        // match the stored tracks.
        start(JSONObject().put("account", JSONObject().put("id", ME)).put("audios", JSONObject().put("$ME", ids(ME, 50..50)))
            .put("catalog", JSONArray().put(JSONObject().put("id", "s").put("type", "audios_list").put("title", "Top")
                .put("audios", JSONArray(tracks.map { "${it.getInt("owner_id")}_${it.getInt("id")}" }))))
            .put("playlists", JSONArray().put(JSONObject().put("id", 5).put("owner_id", ME).put("title", "Mine"))
                .put(JSONObject().put("id", 9).put("owner_id", 2).put("title", "Album").put("audios", ids(2, 1..2))))
            .put("groups", JSONArray().put(JSONObject().put("id", 7).put("name", "Band").put("admins", JSONArray().put(ME)))), tracks)
        screen = open(R.string.music_catalog)
        waitFor { fragment<MusicCatalogFragment>(screen).model.sections != null }
        idle()
    }

    /**
     * Child 0 is the section header, so index 0 is Song 1; only attached rows can be reached.
     */
    private fun row(index: Int): View = screen.get().window.decorView.v<RecyclerView>(R.id.list).getChildAt(index + 1)

    private fun menu(index: Int): AlertDialog {
        row(index).findViewById<View>(R.id.more_button).performClick()
        return dialog() as AlertDialog
    }

    /**
     * Titles come from each adapter item's toString.
     */
    private fun AlertDialog.titles() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    /**
     * A title that is absent gives index -1.
     */
    private fun AlertDialog.pick(title: String) = listView.performItemClick(null, titles().indexOf(title), 0)

    private fun pick(index: Int, title: Int) = menu(index).pick(app.getString(title))

    private fun toast(text: Int) = waitFor { ShadowToast.getTextOfLatestToast() == app.getString(text) }

    /**
     * Reads the user's current list from the server's store on each access.
     */
    private val audios get() = server.store.getJSONObject("audios").getJSONArray("$ME").let { a -> (0 until a.length()).map { a.getString(it) } }

    @Test
    fun eachActionOfTheMenuIsCarriedOut() {
        openCatalog()
        val my = fragment<MusicFragment>(open(R.string.music_my)).model
        waitFor { my.tracks != null }
        // Playing row 0 queues the section: 1, 2, 3, 50; "play next" on track 2 puts it after the
        // current one, giving 1, 2, 2, 3, 50.
        row(0).performClick()
        pick(1, R.string.music_action_play_next)
        assertEquals(listOf(1, 2, 2, 3, 50), player.getActualTrackList().map { it.track.id })
        toast(R.string.music_added_to_queue)

        pick(1, R.string.music_action_add)
        toast(R.string.music_added)
        // The added track comes first on the server, and the already-loaded My music model updates
        // to 2, 50 without a reload.
        assertEquals(listOf("2_2", "1_50"), audios)
        assertEquals(listOf(2, 50), my.tracks.map { it.id })

        pick(0, R.string.music_action_fave)
        toast(R.string.music_faved)
        assertEquals("2_1", server.store.getJSONArray("fave_audios").getString(0))
        pick(0, R.string.music_action_unfave)
        toast(R.string.music_unfaved)
        assertEquals(0, server.store.getJSONArray("fave_audios").length())

        pick(0, R.string.music_add_to_playlist)
        // The playlist picker is started for a result; replying with playlist 5 makes the server
        // put 2_1 into it.
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        val mine = Playlist().apply { id = 5; ownerId = ME; title = "Mine" }
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("result", mine as android.os.Parcelable))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.music_added_to_playlist, "Mine") }
        assertEquals("2_1", server.store.getJSONArray("playlists").getJSONObject(0).getJSONArray("audios").getString(0))

        // Picking broadcast opens the owner chooser, so the menu is dismissed before the chooser
        // is read as the latest dialog.
        val broadcast = menu(0).also { it.pick(app.getString(R.string.music_action_broadcast)) }
        broadcast.dismiss()
        val owners = dialog() as AlertDialog
        assertEquals(listOf(app.getString(R.string.music_broadcast_me), "Band"), owners.titles())
        owners.listView.performItemClick(owners.listView.getChildAt(1), 1, 1)
        owners.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { server.store.has("broadcast") }
        // The owners are the user and the group Band, and choosing Band sends group 7 as "-7".
        assertEquals("-7", server.store.getJSONObject("broadcast").getString("target_ids"))
        assertEquals("2_1", server.store.getJSONObject("broadcast").getString("audio"))

        pick(0, R.string.music_action_similar)
        waitFor { player.currentTrack()?.id == 2 }
        // "Similar" starts track 2, followed by 3 and 50.
        assertEquals(listOf(2, 3, 50), player.getActualTrackList().map { it.track.id })

        pick(0, R.string.music_action_share)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.get()).nextStartedActivity.action)
        pick(0, R.string.music_action_story)
        // The story action starts a screen whose ref is "story_viewer_music_sheet".
        assertEquals("story_viewer_music_sheet", shadowOf(screen.get()).nextStartedActivity.getBundleExtra("navigator_args")!!.getString("ref"))

        // The item named after the track opens the album's page, which lists album 9's second
        // track.
        menu(0).pick("Artist - Song 1")
        val album = launch(shadowOf(screen.get()).nextStartedActivity)
        waitFor { find<TextView>(album.get().window.decorView) { it.text == "Artist - Song 2" } != null }

        // Row 3 is the user's own 1_50; removing it takes a confirmation and leaves My music with
        // only track 2.
        pick(3, R.string.music_action_remove)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(R.string.music_removed)
        assertFalse("1_50" in audios)
        assertEquals(listOf(2), my.tracks.map { it.id })
    }

    @Test
    fun aRestrictedTrackIsNotShared() {
        openCatalog()
        // Row 2 is the restricted 2_3; its menu offers none of share, broadcast or remove.
        val titles = menu(2).titles()
        assertFalse(app.getString(R.string.music_action_share) in titles)
        assertFalse(app.getString(R.string.music_action_broadcast) in titles)
        assertFalse(app.getString(R.string.music_action_remove) in titles)
    }

    @Test
    fun theArtistsHeaderMovesWithTheAppBar() {
        // Track 3_60 is row 4, and its artist "Ann, Bob" is offered as two separate names.
        openCatalog(track(3, 60).put("artist", "Ann, Bob"))
        pick(4, R.string.music_action_artist)
        val artists = dialog() as AlertDialog
        assertEquals(listOf("Ann", "Bob"), artists.titles())
        artists.pick("Bob")
        val page = launch(shadowOf(screen.get()).nextStartedActivity)
        val view = page.get().window.decorView
        val title = view.v<TextView>(R.id.title)
        assertEquals("Bob", title.text.toString())
        assertEquals(Color.WHITE, title.currentTextColor)
        val start = title.translationY
        // The artist title starts white and shifted up, and collapsing the app bar moves it down.
        assertTrue(start < 0)
        view.v<AppBarLayout>(R.id.app_bar).setExpanded(false, false)
        idle()
        assertNotEquals(start, title.translationY)
        assertTrue(title.translationY > start)
        assertTrue(fragment<MusicArtistFragment>(page).headerHelper != null)
    }
}
