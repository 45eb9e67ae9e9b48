package com.vk.music

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import com.vk.music.fragment.MusicFragment
import com.vk.music.fragment.MusicSearchFragment
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A catalog block's page (MusicModelCatalogBlock) and the search suggestions (MusicSearchSuggestionModelImpl), from the launcher. */
@RunWith(RobolectricTestRunner::class)
class CatalogAndSearchTest : MusicTesting() {

    @Test
    fun catalogBlockLoadsPagesRefreshesPlaysAllAndKeepsItsState() {
        val block = JSONObject().put("id", "top_audios").put("title", "Top").put("type", "top_audios").put("audios", ids(2, 1..150))
        start(JSONObject().put("catalog_blocks", JSONArray().put(block)), (1..150).map { track(2, it) })
        val screen = open(R.string.music_top)
        var model = fragment<MusicFragment>(screen).model
        waitFor { model.tracks != null }
        assertEquals("Top", model.getTitle(app))
        assertEquals(100, model.tracks.size)
        assertTrue(model.isTopAudios && model.hasMore())

        model.loadMore()
        waitFor { !model.hasMore() }
        assertEquals(150, model.tracks.size)

        server.store.getJSONArray("catalog_blocks").getJSONObject(0).getJSONArray("audios").remove(0)
        model.refresh()
        waitFor { model.tracks?.size == 100 }
        assertEquals("Song 2", model.tracks[0].title)

        screen.get().window.decorView.v<View>(R.id.music_play_all).performClick()
        waitFor { dialog() == null }
        assertEquals("Song 2", player.currentTrack()!!.title)
        assertEquals(149, player.getActualTrackList().size)

        server.stop()
        screen.recreate()
        model = fragment<MusicFragment>(screen).model
        assertEquals(100, model.tracks.size)
        assertEquals("Top", model.getTitle(app))
    }

    @Test
    fun searchKeepsFiveRecentSearchesAndShowsTheTrends() {
        start(JSONObject().put("search_trends", JSONArray(listOf("rock", "jazz"))))
        val screen = open(R.string.music_search)
        val view = screen.get().window.decorView
        val model = fragment<MusicSearchFragment>(screen).model
        val list = view.v<ListView>(R.id.music_search_suggestions)
        val items = { (0 until list.adapter.count).map { list.adapter.getItem(it) } }
        waitFor { model.popular != null }
        assertEquals(listOf("rock", "jazz"), items())

        list.performItemClick(list, 1, 1)
        assertEquals("jazz", view.v<EditText>(R.id.music_search_query).text.toString())
        listOf("a", "b", "c", "d", "e", "b").forEach { model.updateRecentSearch(it) }
        assertEquals(listOf("b", "e", "d", "c", "a", "rock", "jazz"), items())
        view.v<EditText>(R.id.music_search_query).apply { setText("f") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("f", "e", "d", "c"), model.recentSearches)

        server.stop()
        screen.recreate()
        assertEquals(listOf("f", "e", "d", "c"), fragment<MusicSearchFragment>(screen).model.recentSearches)
        assertEquals(listOf("rock", "jazz"), fragment<MusicSearchFragment>(screen).model.popular)
        screen.get().window.decorView.v<View>(R.id.music_search_clear).performClick()
        assertTrue(fragment<MusicSearchFragment>(screen).model.recentSearches.isEmpty())
        assertFalse(app.getSharedPreferences("music_search", 0).contains("rec0"))
    }

    @Test
    fun trendsThatFailAreTold() {
        start()
        server.stop()
        open(R.string.music_search)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("VKApiExecutionException"))
    }
}
