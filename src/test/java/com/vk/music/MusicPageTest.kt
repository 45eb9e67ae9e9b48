/*
 * Starts the user's own music page from the launcher, and a group's page from its builder intent,
 * against the local server's store. The tests check paging, refresh, play all, playlist events
 * sent on the music bus, saving and restoring without the server, and that each owner's page keeps
 * its own state. startMyPage sets page, which the tests use to click, recreate or unregister the
 * fragment.
 */
package com.vk.music

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.vk.dto.music.Playlist
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.events.PlaylistCreatedEvent
import com.vk.music.events.PlaylistDeletedEvent
import com.vk.music.events.PlaylistFollowEvent
import com.vk.music.events.PlaylistUpdatedEvent
import com.vk.music.fragment.MusicFragment
import com.vk.music.model.MusicModel
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** A music page (MusicModelImpl) in its screen: the user's own from the launcher, a group's by its navigator. */
@RunWith(RobolectricTestRunner::class)
class MusicPageTest : MusicTesting() {

    /**
     * extra adds fields such as "main" to true.
     */
    private fun playlist(id: Int, title: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("id", id).put("owner_id", ME).put("title", title).apply { extra.forEach { put(it.first, it.second) } }

    private lateinit var page: ActivityController<out Activity>

    private fun startMyPage(): MusicModel {
        // 230 tracks and three playlists, with "Main" flagged main and placed second in the store.
        start(JSONObject()
            .put("audios", JSONObject().put("$ME", ids(ME, 1..230)))
            .put("owners", JSONObject().put("$ME", JSONObject().put("title", "Me").put("subtitle", "My tracks").put("photo", "me.png")))
            .put("playlists", JSONArray().put(playlist(1, "Rock")).put(playlist(2, "Main", "main" to true)).put(playlist(3, "Jazz"))),
            (1..230).map { track(ME, it) })
        page = open(R.string.music_my)
        val model = fragment<MusicFragment>(page).model
        waitFor { model.tracks != null }
        return model
    }

    @Test
    fun ownPageLoadsPagesRefreshesAndPlaysAllFromTheStart() {
        val model = startMyPage()
        assertEquals("Me", model.getTitle(app))
        // The main playlist is moved first; the others keep store order.
        assertEquals(listOf("Main", "Rock", "Jazz"), model.playlists.map { it.title })
        // The first page holds 200 of the 230 tracks.
        assertEquals(200, model.tracks.size)
        assertEquals(MusicPlaybackLaunchContext.MY_MUSIC, model.launchContext)

        model.loadMore()
        // The second page brings the last 30, yet hasMore stays true; only a third load, which
        // finds nothing, ends paging.
        waitFor { model.tracks.size == 230 }
        assertTrue(model.hasMore())
        model.loadMore()
        waitFor { !model.hasMore() }
        assertEquals(230, model.tracks.size)

        // After the removal 229 ids remain, so refresh reloads a first page of 200, starting with
        // Song 2, and more is still left.
        server.store.getJSONObject("audios").getJSONArray("$ME").remove(0)
        model.refresh()
        waitFor { model.tracks?.size == 200 }
        assertEquals("Song 2", model.tracks[0].title)
        assertTrue(model.hasMore())

        page.get().window.decorView.v<View>(R.id.music_play_all).performClick()
        waitFor { dialog() == null }
        assertEquals("Song 2", player.currentTrack()!!.title)
        // Unlike the catalog block, play all here queues only the 200 loaded tracks, not the 229
        // listed.
        assertEquals(200, player.getActualTrackList().size)
        // The page's launch context is passed on to the player.
        assertEquals(MusicPlaybackLaunchContext.MY_MUSIC.source, player.launchContext.source)
    }

    @Test
    fun ownPageFollowsPlaylistEvents() {
        val model = startMyPage()
        val bus = Music.instance.bus()
        val titles = { model.playlists.map { it.title } }
        val new = Playlist().apply { id = 9; ownerId = ME; title = "New" }
        // A created playlist goes to the front.
        bus.send(PlaylistCreatedEvent(new))
        assertEquals(listOf("New", "Main", "Rock", "Jazz"), titles())
        val followed = Playlist().apply { id = 10; ownerId = ME; title = "Copy"; original = Playlist().apply { id = 5; ownerId = 8 } }
        bus.send(PlaylistFollowEvent(followed, true))
        // Following the same playlist twice adds it once.
        bus.send(PlaylistFollowEvent(followed, true))
        assertEquals(listOf("Copy", "New", "Main", "Rock", "Jazz"), titles())
        // The update renames id 1 in place. The delete then removes "New" and the unfollow removes
        // "Copy".
        bus.send(PlaylistUpdatedEvent(Playlist().apply { id = 1; ownerId = ME; title = "Hard rock" }))
        bus.send(PlaylistDeletedEvent(new))
        bus.send(PlaylistFollowEvent(followed, false))
        assertEquals(listOf("Main", "Hard rock", "Jazz"), titles())
        bus.send(PlaylistFollowEvent(followed, true))
        // "Copy", followed again just above, is gone at the end, so the model still takes the
        // unfollow after the fragment stops listening.
        model.removeListener(fragment<MusicFragment>(page))
        bus.send(PlaylistFollowEvent(followed, false))
        assertEquals(listOf("Main", "Hard rock", "Jazz"), titles())
    }

    @Test
    fun stateIsSavedAndRestoredWithoutTheServer() {
        val loaded = startMyPage()
        loaded.loadMore()
        waitFor { loaded.tracks.size == 230 }
        server.stop()
        // With the server stopped, the new model's 230 tracks and title come only from saved
        // state.
        page.recreate()
        val model = fragment<MusicFragment>(page).model
        assertTrue(model !== loaded)
        assertEquals(230, model.tracks.size)
        assertEquals("Me", model.getTitle(app))
    }

    @Test
    fun aGroupsPageIsNotTheUsersAndIgnoresPlaylistEvents() {
        start(JSONObject().put("audios", JSONObject().put("-5", ids(-5, 1..3)))
            .put("owners", JSONObject().put("-5", JSONObject().put("title", "Band").put("subtitle", "Band music"))),
            (1..3).map { track(-5, it) })
        // A group's page is opened by its own intent for owner -5, not from the launcher.
        val screen = launch(MusicFragment.Builder(-5).createIntent(launcher.get()))
        val model = fragment<MusicFragment>(screen).model
        waitFor { model.tracks != null }
        assertEquals(3, model.tracks.size)
        assertFalse(model.isCurrentUserMusic)
        assertEquals(-5, model.launchContext.ownerId)
        assertEquals(MusicPlaybackLaunchContext.GROUP_MUSIC.source, model.launchContext.source)
        // A playlist created for the group's owner is ignored, so its page has no playlists.
        Music.instance.bus().send(PlaylistCreatedEvent(Playlist().apply { ownerId = -5 }))
        assertTrue(model.playlists.isEmpty())

        // Each owner's page keeps its own state.
        val mine = open(R.string.music_my)
        waitFor { fragment<MusicFragment>(mine).model.tracks != null }
        val state = Bundle()
        // The group screen's state is saved first and the user's page saves into another bundle
        // afterwards. The group screen rebuilt from the first bundle must still have its 3 tracks.
        screen.saveInstanceState(state)
        mine.saveInstanceState(Bundle())
        assertEquals(3, fragment<MusicFragment>(Robolectric.buildActivity(screen.get().javaClass, screen.get().intent).setup(state)).model.tracks.size)
    }
}
