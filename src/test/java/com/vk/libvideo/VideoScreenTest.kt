/*
 * Robolectric tests drive the video screen the way a user reaches it: from the launcher, through
 * the video list, against a local API server seeded with two videos. Each test opens a screen
 * through VideoTestSupport, clicks views and dialog lines by their visible text, and advances the
 * main looper by set durations. It then checks the screen's text, the ExoPlayer state or the
 * server's store. The store is written in start and the server stopped in stop, so no test sees
 * another's changes.
 */
package com.vk.libvideo

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Duration

/** The video screen, opened from the launcher's video list: the player, the menus, the chrome, full screen. */
@RunWith(RobolectricTestRunner::class)
class VideoScreenTest {

    /**
     * Gives each test a fresh folder for the store file and the served files; JUnit deletes it
     * after the test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Rebuilt in start for every test, so each test has its own server and store.
     */
    private lateinit var app: VideoTestSupport

    @Before
    fun start() {
        // Video 1 has two files, two subtitles with a default and an action link. Video 2 names a
        // file that VideoTestSupport never writes, which missingFileIsAnHttpError relies on.
        app = VideoTestSupport(temp, """{"account": {"id": 5}, "videos": [
            {"owner_id": 5, "id": 1, "title": "Trip", "can_edit": 1, "duration": 10, "width": 1280, "height": 720,
             "files": {"360": "v360.mp4", "720": "v720.mp4"}, "subtitles": ["English", "Deutsch"], "default_subtitle": "Deutsch",
             "action_link": {"url": "https://example.com/shop", "text": "Shop"}},
            {"owner_id": 5, "id": 2, "title": "Lost", "duration": 10, "width": 640, "height": 360, "files": {"360": "none.mp4"}}]}""")
    }

    @After
    fun stop() {
        // Stops the server started for this test.
        app.stop()
    }

    /**
     * Waiting for STATE_READY lets track, position and quality checks run on a prepared player
     * rather than one still loading media.
     */
    private fun openReady(): VideoFragment = app.openVideo("Trip").also { screen ->
        app.waitFor { screen.player.player.playbackState == Player.STATE_READY }
    }

    /**
     * The non-null assertion fails the test if the view id is absent from the screen.
     */
    private fun VideoFragment.text(id: Int) = requireView().findViewById<TextView>(id)!!.text.toString()

    /**
     * Clicks by exact visible text, so changing a label string breaks these tests.
     */
    private fun VideoFragment.click(text: String) = app.click(requireView(), text)

    @Test
    fun videoPlaysPausesSeeksAndEnds() {
        val screen = openReady()
        val player = screen.player
        // Tracks are pairs whose first element is the label, in the order of the store's subtitles
        // array.
        assertEquals(listOf("English", "Deutsch"), (0 until 2).map { player.textTracks[it].first })
        // Index 1 is Deutsch, the store's default_subtitle, so the default is selected on load.
        assertEquals(1, player.selectedTextTrack!!.first)

        screen.click("Play")
        // The position is shown in whole seconds: 3100 ms played reads as "3 s".
        app.idle(Duration.ofMillis(3100))
        assertEquals("3 s / 10 s", screen.text(R.id.video_position))
        screen.click("Pause")
        app.idle(Duration.ofSeconds(2))
        assertEquals("3 s / 10 s", screen.text(R.id.video_position))
        // 3120 = 20 ms idled inside click("Play") + 3100 ms; Pause takes effect before its own
        // idle, so no more time is added.
        assertEquals(3120, player.player.currentPosition)
        // Asking a paused player not to play leaves it paused.
        player.player.startPlayback(false)
        assertFalse(player.player.isPlaying())

        // Seeks to 9 s of the 10 s video; the status reads "Loading…" until the looper runs the
        // seek.
        player.player.seekToPosition(9_000)
        assertEquals("Loading…", screen.text(R.id.video_status))
        app.idle()
        assertEquals("", screen.text(R.id.video_status))
        screen.click("Play")
        // 9 s + 1.5 s passes the 10 s duration, so the status becomes Ended and playback stops.
        app.idle(Duration.ofMillis(1500))
        assertEquals("Ended", screen.text(R.id.video_status))
        assertFalse(player.player.isPlaying())
        screen.click("Play")
        app.idle(Duration.ofMillis(1100))
        // Play after the end restarts from zero: 20 ms + 1100 ms ≈ 1.1 s, shown as "1 s".
        assertEquals("1 s / 10 s", screen.text(R.id.video_position))
    }

    @Test
    fun missingFileIsAnHttpError() {
        val screen = app.openVideo("Lost")
        // The status carries the player's error code once loading the missing file fails.
        app.waitFor { screen.text(R.id.video_status) == "Playback error (2)" }
    }

    @Test
    fun menusReportTheirActions() {
        val screen = openReady()
        val player = screen.player
        screen.click("Settings")
        // The settings sheet is tracked by the screen's dialog holder until dismissed.
        assertTrue(screen.dialogs.hasPending())
        // Menu lines show the current value: quality starts at 720p and the subtitle at the
        // default.
        app.clickInDialog("Quality: 720p")
        app.clickInDialog("360p")
        // Changing quality reloads the media, so the test waits for READY again.
        app.waitFor { player.player.playbackState == Player.STATE_READY }
        assertEquals(360, player.quality)
        // 640 equals 1280 × 360 / 720, the video's aspect kept at the new height.
        assertEquals(640, screen.videoView.contentWidth)
        screen.click("Settings")
        app.clickInDialog("Subtitles: Deutsch")
        app.clickInDialog("Off")
        // Choosing Off leaves no text track selected.
        assertNull(player.selectedTextTrack)
        screen.click("Settings")
        app.clickInDialog("Speed")
        app.clickInDialog("2.0x")
        assertEquals(2f, player.speed)
        app.idle()
        // After the speed pick and one idle, no menu dialog is left pending.
        assertFalse(screen.dialogs.hasPending())

        screen.click("More")
        app.clickInDialog("Copy link")
        val clipboard = screen.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the server URL followed by the files path of v720.mp4.
        assertEquals("${app.server.url}/files/v720.mp4", clipboard.primaryClip!!.getItemAt(0).text)

        screen.click("Link")
        app.clickInDialog("Open link")
        // Robolectric records the started activity, whose data is the action link's URL.
        assertEquals("https://example.com/shop", org.robolectric.Shadows.shadowOf(screen.requireActivity()).nextStartedActivity.dataString)
        // The click is counted on the server under the key "5_1", built from owner_id and id. The
        // store is read under its lock while the server may be writing.
        app.waitFor { synchronized(app.server.store) { app.server.store.optJSONObject("action_link_clicks")?.optInt("5_1") == 1 } }
        screen.click("Link")
        app.clickInDialog("Link statistics")
        // The statistics dialog loads its count, so the test waits for the text to appear.
        app.waitFor { app.find(app.latestDialog()!!.window!!.decorView, "Link clicks: 1") != null }
        screen.dialogs.dismissAll()
        app.idle()
        // dismissAll plus one idle leaves nothing pending.
        assertFalse(screen.dialogs.hasPending())

        screen.click("Link")
        app.clickInDialog("Remove link")
        (app.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removal needs the positive button of the confirmation; the screen's video loses its link
        // once the server answers.
        app.waitFor { screen.video!!.actionLink == null }
        // Video 1 is first in the store, and its action_link key is gone.
        assertFalse(app.server.store.getJSONArray("videos").getJSONObject(0).has("action_link"))

        screen.click("Menu")
        app.clickInDialog("Remove")
        (app.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removing the video finishes the screen's activity.
        app.waitFor { screen.requireActivity().isFinishing }
        // Only video 2 remains in the store.
        assertEquals(listOf(2), app.server.store.getJSONArray("videos").let { v -> (0 until v.length()).map { v.getJSONObject(it).getInt("id") } })
    }

    @Test
    fun controlsHideAndShowWithTheSystemUi() {
        val screen = openReady()
        var started = 0
        var stopped = 0
        // The tracker is swapped in after the screen is ready, so only the events below are
        // counted.
        screen.session.tracker = object : VideoTracker() {
            override fun onPlaybackStarted() {
                started++
            }
            override fun onPlaybackStopped() {
                stopped++
            }
        }
        val root = screen.requireView()
        val controls = root.findViewById<View>(R.id.video_controls)!!
        // A tap on the video frame hides the controls and sets the hide-navigation flag.
        root.findViewById<View>(R.id.video_frame)!!.performClick()
        app.idle(Duration.ofMillis(300))
        assertEquals(View.GONE, controls.visibility)
        assertTrue(root.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        // The navigation bar shows: playback goes on, but not within 500 ms of the last change.
        root.dispatchSystemUiVisibilityChanged(0)
        app.idle()
        // The tap changed the system UI less than 500 ms ago, so this change does not resume
        // playback.
        assertFalse(screen.player.player.isPlaying())
        app.idle(Duration.ofMillis(600))
        root.dispatchSystemUiVisibilityChanged(0)
        app.idle()
        // More than 500 ms after the last change, the same event resumes playback.
        assertTrue(screen.player.player.isPlaying())
        screen.click("Pause")
        app.idle(Duration.ofMillis(600))
        root.dispatchSystemUiVisibilityChanged(0)
        app.idle()
        // After a pause by the user, the navigation bar showing again does not restart playback.
        assertFalse(screen.player.player.isPlaying())
        screen.click("Play")
        screen.click("Pause")
        assertEquals(1, started)
        // The counters cover the automatic resume, the manual pause and the Play/Pause pair above.
        assertEquals(2, stopped)
        root.findViewById<View>(R.id.video_frame)!!.performClick()
        // A second tap on the frame brings the controls back.
        assertEquals(View.VISIBLE, controls.visibility)
    }

    @Test
    fun fullScreenOpensFromTheVideoAndBackClosesToIt() {
        val screen = openReady()
        screen.click("Full screen")
        val dialog = screen.fullscreen as VideoFullscreenDialog
        app.idle(Duration.ofMillis(500))
        assertTrue(dialog.isShowing)
        // After the 500 ms opening the dialog's background is fully opaque.
        assertEquals(255, dialog.content.backgroundAlpha)
        // The screen's own video view is hidden while the dialog shows the video.
        assertEquals(View.INVISIBLE, screen.videoView.visibility)
        // Closing animates back to the screen's view: the dialog goes on a later frame.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        app.idle(Duration.ofMillis(500))
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, screen.videoView.visibility)
        // Once closed, the screen drops its reference to the dialog.
        assertNull(screen.fullscreen)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeFullScreenClosesAtOnce() {
        val screen = openReady()
        screen.click("Full screen")
        val dialog = screen.fullscreen as VideoFullscreenDialog
        app.idle(Duration.ofMillis(500))
        dialog.dismiss()
        // In landscape dismiss closes the dialog at once, with no return animation.
        assertFalse(dialog.isShowing)
        app.idle()
        // The screen's video view is shown again after the looper runs.
        assertEquals(View.VISIBLE, screen.videoView.visibility)
    }
}
