/*
 * Opens screens from the launcher against the local server's store. For a catalog block it checks
 * paged loading, refresh, play all and state kept across recreation. For search suggestions it
 * checks recent searches, trends, persistence and clearing. For the story picker it checks
 * searching, restricted tracks, picking, closing and how often cancel is reported. Some tests stop
 * the server before recreating a screen, so restored values can only come from saved state.
 */
package com.vk.music

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.music.fragment.MusicFragment
import com.vk.music.fragment.MusicSearchFragment
import com.vk.music.stories.MusicCatalogSelector
import com.vk.music.stories.MusicStoriesBottomSheetController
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A catalog block's page (MusicModelCatalogBlock), the search suggestions (MusicSearchSuggestionsContainer) and the story track picker (MusicCatalogSelector), from the launcher. */
@RunWith(RobolectricTestRunner::class)
class CatalogAndSearchTest : MusicTesting() {

    @Test
    fun catalogBlockLoadsPagesRefreshesPlaysAllAndKeepsItsState() {
        // The block lists 150 track ids of owner 2.
        val block = JSONObject().put("id", "top_audios").put("title", "Top").put("type", "top_audios").put("audios", ids(2, 1..150))
        start(JSONObject().put("catalog_blocks", JSONArray().put(block)), (1..150).map { track(2, it) })
        val screen = open(R.string.music_top)
        var model = fragment<MusicFragment>(screen).model
        waitFor { model.tracks != null }
        assertEquals("Top", model.getTitle(app))
        // The first page holds 100 tracks, so 50 are left and hasMore is true.
        assertEquals(100, model.tracks.size)
        assertTrue(model.isTopAudios && model.hasMore())

        model.loadMore()
        // The second load brings the last 50, which ends paging.
        waitFor { !model.hasMore() }
        assertEquals(150, model.tracks.size)

        // Removing the first id in the store and refreshing reloads only the first page: 100
        // tracks, now starting with Song 2.
        server.store.getJSONArray("catalog_blocks").getJSONObject(0).getJSONArray("audios").remove(0)
        model.refresh()
        waitFor { model.tracks?.size == 100 }
        assertEquals("Song 2", model.tracks[0].title)

        screen.get().window.decorView.v<View>(R.id.music_play_all).performClick()
        // The test waits until no dialog is shown before reading the player.
        waitFor { dialog() == null }
        assertEquals("Song 2", player.currentTrack()!!.title)
        // 149 is the whole block after the removal, not the 100 loaded, so play all queues every
        // listed track.
        assertEquals(149, player.getActualTrackList().size)

        // With the server stopped, the recreated model can only show what was saved.
        server.stop()
        screen.recreate()
        model = fragment<MusicFragment>(screen).model
        assertEquals(100, model.tracks.size)
        assertEquals("Top", model.getTitle(app))
    }

    /**
     * The tall h1000dp screen lets every suggestion row be laid out, since rows() reads only the
     * list's child views.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun suggestionsShowRecentSearchesAndTrendsAndTheHistoryHeaderClearsThem() {
        start(JSONObject().put("search_trends", JSONArray(listOf("rock", "jazz"))))
        val screen = open(R.string.music_search)
        val model = fragment<MusicSearchFragment>(screen).model
        // idle() runs pending layout work before the rows are read.
        val rows = { idle(); screen.get().window.decorView.v<RecyclerView>(R.id.music_search_suggestions).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } } }
        val items = { rows().map { it.text.toString() } }
        val recent = app.getString(R.string.music_search_recent)
        val trends = app.getString(R.string.music_search_recommendations)
        waitFor { model.popular != null }
        // There are no recent searches yet, so the list starts with the trends header.
        assertEquals(listOf(trends, "rock", "jazz"), items())
        val first = model.popular
        // A load that is cancelled and then restarted must still deliver a new trends object,
        // which the wait detects by identity.
        model.loadTrends(); model.cancelRequests(); model.loadTrends()
        waitFor { model.popular !== first }

        // Row 2 is "jazz" (header, rock, jazz), and clicking it fills the query field.
        rows()[2].performClick()
        val query = screen.get().window.decorView.v<EditText>(R.id.music_search_query)
        assertEquals("jazz", query.text.toString())
        // The repeated "b" moves to the front instead of appearing twice, and the newest search
        // comes first.
        listOf("a", "b", "c", "d", "e", "b").forEach { model.updateRecentSearch(it) }
        assertEquals(listOf(recent, "b", "e", "d", "c", "a", trends, "rock", "jazz"), items())
        query.setText("f")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Searching "f" puts it first. The list keeps five, so [b, e, d, c, a] becomes [f, b, e,
        // d, c] and "a" drops.
        assertEquals(listOf("f", "b", "e", "d", "c"), model.recentSearches)

        // Both the recent searches and the trends must survive recreation without the server.
        server.stop()
        screen.recreate()
        assertEquals(listOf(recent, "f", "b", "e", "d", "c", trends, "rock", "jazz"), items())
        // Row 0, the history header, clears the recent searches, leaving only the trends.
        rows()[0].performClick()
        assertEquals(listOf(trends, "rock", "jazz"), items())
        assertTrue(fragment<MusicSearchFragment>(screen).model.recentSearches.isEmpty())
        // Clearing also removes the saved entries from the "music_search" preferences.
        assertFalse(app.getSharedPreferences("music_search", 0).contains("rec0"))
        // After a clear, new searches are still recorded newest first.
        fragment<MusicSearchFragment>(screen).model.run { addRecentSearch("x"); addRecentSearch("y"); assertEquals(listOf("y", "x"), recentSearches) }
    }

    @Test
    fun theStoryPickerSearchesPicksATrackForItsCallbackAndClosesOnBackOrCancel() {
        start(JSONObject().put("audios", JSONObject().put("$ME", ids(ME, 1..2))),
            listOf(track(ME, 1), track(ME, 2, "content_restricted" to true), track(3, 5).put("artist", "Band")))
        // Clicks the launcher's story picker button and returns the sheet it shows.
        val show = {
            find<Button>(launcher.get().window.decorView) { it.text == app.getString(R.string.music_story_picker) }!!.performClick()
            idle()
            dialog()!!
        }
        var sheet = show()
        val rows = { idle(); sheet.findViewById<RecyclerView>(R.id.music_story_tracks).let { l -> (0 until l.childCount).map { l.getChildAt(it) } } }
        val back = { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { sheet.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        waitFor { rows().size == 2 }
        // A restricted track opens an alert with the default restriction title instead of being
        // picked.
        rows()[1].performClick()
        waitFor { dialog() is AlertDialog }
        assertEquals(app.getString(R.string.music_restriction_default_title), dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        dialog()!!.dismiss()

        // The right icon opens search; "band" matches only the other owner's track.
        sheet.findViewById<View>(R.id.sheet_right_icon).performClick()
        sheet.findViewById<EditText>(R.id.search_query).setText("band")
        waitFor { rows().size == 1 }
        // Back in search returns to the two catalog rows and leaves the sheet open.
        back()
        assertTrue(sheet.isShowing)
        waitFor { rows().size == 2 }
        sheet.findViewById<View>(R.id.sheet_right_icon).performClick()
        sheet.findViewById<EditText>(R.id.search_query).setText("band")
        waitFor { rows().size == 1 }
        rows()[0].performClick()
        idle()
        // Picking a track sends it to the launcher's callback, which shows artist and title, and
        // closes the sheet.
        assertEquals("Band - Song 5", ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isShowing)

        sheet = show()
        // Back in the catalog closes the sheet, and so does the left icon below.
        back()
        assertFalse(sheet.isShowing)
        sheet = show()
        sheet.findViewById<View>(R.id.sheet_left_icon).performClick()
        assertFalse(sheet.isShowing)

        // Back in search goes to the catalog, so a later close pauses the preview; back there cancels, told once.
        var cancels = 0
        // The picker is shown directly with a listener that counts cancels, and sheet is pointed
        // at the new dialog.
        val pick = { MusicCatalogSelector().show(launcher.get(), null, DialogInterface.OnCancelListener { cancels++ }); idle(); sheet = dialog()!! }
        pick()
        waitFor { rows().size == 2 }
        rows()[0].findViewById<View>(R.id.snippet_play_pause_btn).performClick()
        // The preview's player is reached through the sheet's controller so its track can be
        // checked after closing.
        val preview = ((sheet as CustomisableModalBottomSheet).controller() as MusicStoriesBottomSheetController).params!!.playerModel
        sheet.findViewById<View>(R.id.sheet_right_icon).performClick()
        back()
        sheet.findViewById<View>(R.id.sheet_left_icon).performClick()
        idle()
        assertNotNull(preview.currentTrack)
        pick()
        back()
        idle()
        // Only back in the catalog counts: the earlier close by the left icon added nothing, and
        // the one back reported a single cancel.
        assertEquals(1, cancels)
    }

    @Test
    fun trendsThatFailAreTold() {
        start()
        // With the server stopped before search opens, the trends request fails and its toast
        // names the exception.
        server.stop()
        open(R.string.music_search)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("VKApiExecutionException"))
    }
}
