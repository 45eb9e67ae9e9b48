/*
 * Drives the music catalog screen against a local API server whose store holds a thirteen-section
 * catalog. It checks paged loading, playback from a track row, opening a clip, pull-to-refresh,
 * the state after the activity is recreated, and the error view with its retry. The helpers build
 * section and clip JSON and read the rows the catalog list has attached. Each test calls start
 * before open, and edits to server.store in place are seen by the next load.
 */
package com.vk.music

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.music.Section
import com.vk.music.fragment.MusicCatalogFragment
import com.vk.music.sections.MusicSectionsContainer
import com.vtosters.lite.R
import localapi.LocalApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The music catalog's sections (MusicSectionsContainer over MusicSectionsModelImpl), from the launcher. */
@RunWith(RobolectricTestRunner::class)
class MusicSectionsTest : MusicTesting() {

    /**
     * Builds a section with id "s<id>", the given type and the title "Section <id>", then puts
     * each extra pair as a key; a repeated key replaces the earlier value.
     */
    private fun section(id: Int, type: String, vararg extra: Pair<String, Any>) =
        JSONObject().put("id", "s$id").put("type", type).put("title", "Section $id").apply { extra.forEach { put(it.first, it.second) } }

    /**
     * Every clip is owned by owner 5, and only the restricted flag changes per call, so section 2
     * gets one open clip (7) and one restricted clip (8).
     */
    private fun video(id: Int, restricted: Boolean) = JSONObject().put("id", id).put("owner_id", 5).put("title", "Clip $id")
        .put("artist", "Artist").put("views", 3).put("duration", 90).put("content_restricted", restricted)

    /**
     * Thirteen sections in order: an audios_list of 2_1..2_3, a videos section, ten audios_special
     * sections holding one track each (2_3 to 2_12), and a last audios_list of 2_1 and 2_2.
     */
    private fun catalog() = JSONArray().put(section(1, "audios_list", "audios" to ids(2, 1..3)))
        .put(section(2, "videos", "videos" to JSONArray().put(video(7, false)).put(video(8, true)), "audios" to JSONArray()))
        .apply { (3..12).forEach { put(section(it, "audios_special", "audios" to ids(2, it..it))) } }
        .put(section(13, "audios_list", "audios" to ids(2, 1..2)))

    /**
     * Looked up again on each access, so it returns the first view with R.id.list in the
     * container's tree.
     */
    private val MusicSectionsContainer.list get() = findViewById<RecyclerView>(R.id.list)

    /**
     * Only the attached children, so an index counts from the first visible row and is not an
     * adapter position; the test scrolls to 0 and idles before reading them.
     */
    private fun rows(container: MusicSectionsContainer) = (0 until container.list.childCount).map { container.list.getChildAt(it) }

    @Test
    fun sectionsLoadByPagesPlayTheirTracksRefreshAndKeepTheirState() {
        // Tracks 2_1 to 2_12 are stored, so every id the catalog names resolves.
        start(JSONObject().put("catalog", catalog()), (1..12).map { track(2, it) })
        val screen = open(R.string.music_catalog)
        val model = fragment<MusicCatalogFragment>(screen).model
        val container = find<MusicSectionsContainer>(screen.get().window.decorView) { true }!!
        waitFor { model.sections != null }
        // The first audios_list comes back from the model as a header plus one fake_audio per
        // track (three here), followed by the videos section.
        assertEquals(listOf(Section.Type.fake_audio_header) + List(3) { Section.Type.fake_audio } + Section.Type.videos,
            model.sections!!.take(5).map { it.type })
        // After the load, the container shows the refresh layout and not the error view.
        assertEquals(container.indexOfChild(container.findViewById(R.id.refresh_layout)), container.displayedChild)
        // On the first page the adapter has one item beyond 13; scrolling to position 13 is what
        // brings in the next page.
        assertEquals(13 + 1, container.list.adapter!!.itemCount)
        container.list.scrollToPosition(13)
        waitFor { model.sections?.size == 18 }
        assertFalse(model.hasNextPage)
        // The second page appends the last audios_list: its header at 15 and its two tracks at 16
        // and 17, which gives 18 entries and no further page.
        assertEquals(Section.Type.fake_audio_header, model.sections!![15].type)
        // With no next page, the adapter count equals the section count.
        assertEquals(18, container.list.adapter!!.itemCount)
        container.list.scrollToPosition(0)
        // Scrolling back and idling re-attaches the first rows before rows() reads them.
        idle()

        // Child 2 follows the header and Song 1, so clicking it plays track 2 and queues the
        // section's three tracks.
        val row = rows(container)[2]
        row.performClick()
        assertEquals("Song 2", player.currentTrack()!!.title)
        assertEquals(listOf("Song 1", "Song 2", "Song 3"), player.getActualTrackList().map { it.track.title })
        idle()
        // After idling, the row of the current track is activated, and a second click pauses
        // playback.
        assertTrue(rows(container)[2].isActivated)
        rows(container)[2].performClick()
        assertFalse(player.isPlaying)

        val clips = rows(container)[4].findViewById<RecyclerView>(R.id.list)
        // Measuring and laying out the nested clip list by hand (2000 by 400) attaches its first
        // clip so it can be clicked.
        clips.measure(0, 0)
        clips.layout(0, 0, 2000, 400)
        clips.getChildAt(0).performClick()
        val opened = shadowOf(screen.get()).nextStartedActivity
        // The open clip 7 starts a screen whose navigator arguments carry its video id and the ref
        // "catalog".
        assertEquals(7, opened.getBundleExtra("navigator_args")!!.getInt("video_id"))
        assertEquals("catalog", opened.getBundleExtra("navigator_args")!!.getString("ref"))

        // Removing the first section from the server's store changes what the refresh loads, so
        // the first entry becomes "Section 2".
        server.store.getJSONArray("catalog").remove(0)
        container.onRefresh()
        waitFor { model.sections?.size == 10 }
        assertEquals("Section 2", model.sections!![0].title)

        // Recreation builds a new fragment and model, which loads only the first page again (10
        // entries, hasNextPage still true).
        screen.recreate()
        val restored = fragment<MusicCatalogFragment>(screen).model
        assertTrue(restored !== model)
        waitFor { restored.sections?.size == 10 }
        assertTrue(restored.hasNextPage)
    }

    @Test
    fun aFailedLoadShowsItsErrorAndTheRetryLoadsAgain() {
        start(JSONObject().put("catalog", catalog()), (1..12).map { track(2, it) })
        // The port is read before stopping so the replacement server can bind to the address
        // already saved in preferences.
        val port = server.url.substringAfterLast(':').toInt()
        server.stop()
        val screen = open(R.string.music_catalog)
        val container = find<MusicSectionsContainer>(screen.get().window.decorView) { true }!!
        val error = container.findViewById<View>(R.id.music_section_error_view)
        // The container switches to the error view when the load fails against the stopped server.
        waitFor { container.displayedChild == container.indexOfChild(error) }
        assertEquals(app.getString(R.string.error_network), container.findViewById<TextView>(R.id.error_text).text.toString())

        // Builds the same store as start on the saved port, without touching preferences or the
        // launcher, and reassigns server so stopServer stops this one.
        server = LocalApiServer(temp.newFile().apply { writeText(JSONObject().put("catalog", catalog()).put("tracks", JSONArray((1..12).map { track(2, it) })).toString()) }, temp.newFolder(), port)
        container.findViewById<View>(R.id.error_retry).performClick()
        // The retry loads into the current fragment's model, and the container switches back to
        // the refresh layout.
        waitFor { fragment<MusicCatalogFragment>(screen).model.sections != null }
        assertEquals(container.indexOfChild(container.findViewById(R.id.refresh_layout)), container.displayedChild)
    }
}
