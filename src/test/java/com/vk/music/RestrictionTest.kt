/*
 * Checks the dialogs that restrict playback without a music subscription: restricted tracks,
 * background playback pausing after 30 minutes, the subscription sheet, the extra link when the
 * push preference is on, and playback on another device. playMyMusic starts the store with the
 * given tracks as the user's list and taps play all. background and foreground move the app out of
 * view and back. Dialogs are read from the latest one still showing.
 */
package com.vk.music

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vk.music.common.Music
import com.vk.music.fragment.MusicFragment
import com.vtosters.lite.R
import com.vtosters.lite.data.PurchasesManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The music subscription's restrictions, with the billing stand-in unpaid unless the test says otherwise. */
@RunWith(RobolectricTestRunner::class)
class RestrictionTest : MusicTesting() {

    /**
     * The My music screen opened by playMyMusic; background stops it together with the launcher.
     */
    private lateinit var page: ActivityController<out Activity>

    private fun playMyMusic(vararg tracks: JSONObject) {
        // The user's list is ids 1 to the number of tracks, so the tracks must have ids 1, 2 and
        // so on.
        start(JSONObject().put("audios", JSONObject().put("$ME", ids(ME, 1..tracks.size))), tracks.toList())
        page = open(R.string.music_my)
        waitFor { fragment<MusicFragment>(page).model.tracks != null }
        page.get().window.decorView.v<View>(R.id.music_play_all).performClick()
    }

    private fun title() = dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun message() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun button(which: Int) = (dialog() as AlertDialog).getButton(which)

    /**
     * Pausing and stopping both activities leaves the app with nothing in view.
     */
    private fun background() {
        page.pause().stop()
        launcher.pause().stop()
    }

    /**
     * Only the launcher comes back; the My music page stays stopped.
     */
    private fun foreground() {
        launcher.restart().resume()
    }

    @Test
    fun aRestrictedTrackShowsTheServersPopupOrTheDefaultOne() {
        val popup = JSONObject().put("title", "Not in your country").put("text", "Subscribe to listen")
            .put("button", JSONObject().put("title", "More").put("url", "https://example.org/more"))
        // Track 1 carries the server's popup and track 2 only the flag, so the first dialog uses
        // the server's text and next() brings the default title.
        playMyMusic(track(ME, 1, "content_restricted" to true, "restriction" to popup), track(ME, 2, "content_restricted" to true))
        waitFor { dialog() is AlertDialog }
        assertEquals("Not in your country", title())
        assertEquals("More", button(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(null, player.currentTrack())
        dialog()!!.dismiss()

        player.next()
        waitFor { dialog() is AlertDialog }
        assertEquals("This track is not available", title())
    }

    @Test
    fun backgroundPlaybackPausesAndItsPopupOffersTheSubscription() {
        // A two-hour duration (7_200_000 ms) keeps the track from ending during the 30-minute
        // waits.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(7_200_000, 0) }
        playMyMusic(track(ME, 1))
        idle()
        background()
        // Still playing after 29 minutes in the background, paused after the 30th.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertTrue(player.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertFalse(player.isPlaying)
        foreground()
        assertEquals("Music paused", title())
        // Without the push preference, the pause popup has no negative button.
        assertEquals(View.GONE, button(DialogInterface.BUTTON_NEGATIVE).visibility)

        // The subscription sheet: the billing stand-in does not complete the purchase.
        val subscribe = {
            button(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            dialog()!!.findViewById<View>(R.id.music_subscription_subscribe)!!.performClick()
            idle()
        }
        // Counted before subscribing, so the assert shows the sheet added exactly one dialog
        // without a purchase.
        val shown = ShadowDialog.getShownDialogs().size
        subscribe()
        assertFalse(PurchasesManager.hasMusicSubscription())
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)

        // Once a purchase completes (the test's own call), the bought popup shows and background playback goes on.
        PurchasesManager.completePurchases(true)
        // After completePurchases(true), playback in the background still pauses at 30 minutes
        // until the sheet is gone through again.
        player.resume()
        background()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertFalse(player.isPlaying)
        foreground()
        subscribe()
        // Once the bought popup has been shown, playback in the background goes on past 40
        // minutes.
        assertEquals("The subscription is on", title())
        player.resume()
        background()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40))
        assertTrue(player.isPlaying)
    }

    @Test
    fun withTheSubscriptionPushFeatureThePausePopupLinksToMore() {
        playMyMusic(track(ME, 1))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("music_subs_push", true).commit()
        // Shows the background popup directly instead of waiting 30 minutes.
        Music.Components.restrictionManager().showBackgroundRestriction(player.launchContext)
        assertEquals("Music paused", title())
        button(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // With the preference on, the negative button opens the linked page from the My music
        // screen.
        assertEquals("https://music-info.example/link", shadowOf(page.get()).nextStartedActivity.dataString)
    }

    @Test
    fun playbackOnAnotherDeviceIsToldNowOrWhenTheAppComesBack() {
        start()
        val restrictions = Music.Components.restrictionManager()
        // While the launcher is in view, the device popup shows at once.
        restrictions.showDeviceRestriction("TV")
        assertEquals("Music is playing on another device", title())
        dialog()!!.dismiss()

        launcher.pause().stop()
        restrictions.showDeviceRestriction("Car")
        // While stopped, the popup is held and shows once the launcher comes back, and only once.
        assertEquals(null, dialog())
        foreground()
        assertTrue(message().startsWith("Your music is playing on Car."))
        dialog()!!.dismiss()
        launcher.pause().stop()
        foreground()
        assertEquals(null, dialog())
    }
}
