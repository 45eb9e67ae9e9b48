/*
 * Plays a live video through VideoTestSupport, whose fake server is seeded in start() with an
 * account user, one gift and two live videos. The chat test waits until the screen has asked for
 * events, then broadcast() writes a batch of typed events into the store. It then checks where
 * each event type lands: the chat, the flying layer or the action snippet. Gift payments go
 * through the same store, and every write to it takes the store's lock. The other tests drive
 * LiveGiftsController directly on an RxJava TestScheduler, and the full-screen dialog's open and
 * close animation. RxJava plugins are reset after each test.
 */
package com.vk.libvideo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.libvideo.a0.h.LiveGiftsController
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A live video on the video screen: its events from the long poll, its paid gifts, full screen. */
@RunWith(RobolectricTestRunner::class)
class LiveVideoTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Set anew in start() before every test.
     */
    private lateinit var app: VideoTestSupport

    /**
     * The extra text starts with a comma and is appended as further fields; every event comes from
     * user 5.
     */
    private fun event(type: Int, extra: String = "") = """{"type": $type, "user_id": 5$extra}"""

    @Before
    fun start() {
        app = VideoTestSupport(temp, """{"account": {"id": 5}, "users": [{"id": 5, "first_name": "Ann", "last_name": "Lee"}],
            "gifts": [{"id": 1, "title": "Rose", "price": 10}],
            "videos": [{"owner_id": -7, "id": 3, "title": "Concert", "owner_name": "Band", "live": 1, "duration": 60,
                "width": 640, "height": 360, "files": {"360": "v360.mp4"}},
                {"owner_id": -7, "id": 4, "title": "Rehearsal", "live": 1}],
            "live_events": {"-7_3": []}}""")
    }

    /** Events as the live video makes them: the server adds them after the screen has asked for the long poll. */
    private fun broadcast() {
        // Five comments, "c1" to "c5", in the same answer.
        val comments = (1..5).joinToString(",") { event(2, """, "message": "c$it"""") }
        val events = JSONArray("""[${event(1, """, "message": "joined"""")}, $comments,
                ${event(14, """, "action_link": {"url": "https://example.com", "text": "Tickets"}""")},
                ${event(15, """, "action_links_state": 1""")}, ${event(2, """, "sticker_id": 42""")}, ${event(7)},
                ${event(3, """, "message": "thanks"""")}, ${event(8, """, "message": "notice"""")},
                ${event(11, """, "message": "hi all"""")}, ${event(16, """, "message": "info"""")}]""")
        // Written under the store's lock, like every other store write in these tests.
        synchronized(app.server.store) { app.server.store.getJSONObject("live_events").put("-7_3", events) }
    }

    @After
    fun stop() {
        RxJavaPlugins.reset()
        app.stop()
    }

    @Test
    fun liveEventsReachTheChatAndGiftsArePaid() {
        val screen = app.openVideo("Concert")
        val chat = { app.lines(screen.liveView.chat) }
        // Events are broadcast only after the screen holds its events source and a further second
        // has passed, so the server adds them after the screen asked for them.
        app.waitFor { screen.events != null }
        Thread.sleep(1000)
        broadcast()
        // "info" is the last event, so once it shows the whole batch has been handled.
        app.waitFor { chat().contains("info") }
        // Names come from the seeded user 5; the type 11 line is also prefixed with the owner
        // name.
        app.waitFor { chat().containsAll(listOf("Ann Lee: joined", "Ann Lee: thanks", "Band · Ann Lee: hi all")) }
        // At most 4 comments of one answer are kept.
        assertEquals(listOf("#5: c1", "#5: c2", "#5: c3", "#5: c4", "notice"), chat().filter { it.startsWith("#") || it == "notice" })
        // The sticker event and the type 7 event go to the flying layer, not the chat.
        assertEquals(listOf("Sticker 42", "♥"), app.lines(screen.liveView.fly))
        assertEquals(View.VISIBLE, screen.snippet.visibility)
        assertEquals("Tickets", screen.snippet.text.toString())
        app.idle(Duration.ofSeconds(3))
        // After 3 seconds the flying items are gone.
        assertEquals(emptyList<String>(), app.lines(screen.liveView.fly))

        // The balance is empty: the server refuses the gift.
        val balance = screen.requireView().findViewById<TextView>(R.id.video_balance)!!
        // The account has no balance at first, so it shows 0.
        app.waitFor { balance.text.toString() == "Balance: 0" }
        sendRose(screen)
        app.waitFor { ShadowToast.getTextOfLatestToast() == "Not enough money" }
        // With a balance of 25, buying the gift priced 10 leaves 15.
        synchronized(app.server.store) { app.server.store.getJSONObject("account").put("balance", 25) }
        sendRose(screen)
        app.waitFor { balance.text.toString() == "Balance: 15" }
        // A paid gift also adds a line to the chat, with its count.
        app.waitFor { chat().contains("Ann Lee sent Rose × 1") }
    }

    private fun sendRose(screen: VideoFragment) {
        // "Gifts" opens a list dialog whose first item is the gift's title with its price.
        app.click(screen.requireView(), "Gifts")
        app.waitFor { (app.latestDialog() as? AlertDialog)?.isShowing == true }
        val list = (app.latestDialog() as AlertDialog).listView
        assertEquals("Rose (10)", list.adapter.getItem(0).toString())
        list.performItemClick(null, 0, 0)
    }

    @Test
    fun giftCatalogIsCachedPerVideoAndRetriedWhileOffline() {
        val scheduler = TestScheduler()
        // Computation work now runs on the TestScheduler, so retry delays pass only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // The current network info is kept so it can be restored.
        @Suppress("DEPRECATION") val online = manager.activeNetworkInfo
        // With no active network the request can't go out.
        connectivity.setActiveNetworkInfo(null)
        val gifts = LiveGiftsController.getInstance()
        val catalog = gifts.getGiftCatalog(-7, 4, 5).test()
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        // While offline the catalog neither emits nor fails; it keeps waiting to retry.
        catalog.assertNoValues().assertNoErrors()
        // Restores the saved network, or a connected Wi-Fi network if there was none.
        connectivity.setActiveNetworkInfo(online ?: ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        scheduler.advanceTimeBy(5, TimeUnit.SECONDS)
        assertEquals(listOf("Rose"), catalog.awaitCount(1).values().single().map { it.gift.title })

        // A second gift is added on the server, but the next catalog call still returns 1 item, so
        // the first answer was cached for this video.
        synchronized(app.server.store) { app.server.store.getJSONArray("gifts").put(JSONObject("""{"id": 2, "title": "Tulip", "price": 5}""")) }
        assertEquals(1, gifts.getGiftCatalog(-7, 4, 5).blockingFirst().size)
        assertEquals("Rose", gifts.getGift(-7, 4, 5, 1).blockingFirst().gift.title)
        // An id that isn't in the catalog gives an error and no value.
        gifts.getGift(-7, 4, 5, 9).test().await().assertNoValues().assertError(Exception::class.java)
        assertEquals(0, gifts.balance.blockingFirst())
        // With a balance of 0 the server refuses the gift, and the error carries code 504.
        val refused = gifts.sendGift(-7, 4, 1).test().await().errors().single() as VKApiExecutionException
        assertEquals(504, refused.code)
    }

    @Test
    fun liveFullScreenOpensFromTheVideoAndBackClosesToIt() {
        val screen = app.openVideo("Concert")
        app.click(screen.requireView(), "Full screen")
        val dialog = screen.fullscreen as LiveFullscreenDialog
        app.idle(Duration.ofMillis(500))
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.content.visibility)
        // After 500 ms the dialog is open and its background fully opaque.
        assertEquals(255, dialog.content.backgroundAlpha)
        // The video fades with the whole close, not only its first quarter.
        var video = 0f
        // Records the video's alpha on each frame where the background is between 1 and 127, that
        // is, in the second half of the fade.
        dialog.content.viewTreeObserver.addOnPreDrawListener { if (dialog.content.backgroundAlpha in 1..127) video = dialog.content.videoViewsAlpha; true }
        dialog.onBackPressed()
        // While it closes, the dialog can't be dismissed again.
        assertFalse(dialog.isDismissable())
        app.idle(Duration.ofMillis(500))
        assertFalse(dialog.isShowing)
        // The video was still partly visible in that second half, so it fades over the whole
        // close.
        assertTrue(video > 0f)
        assertEquals(View.VISIBLE, screen.videoView.visibility)
        // After closing, the video view shows again and the screen's fullscreen reference is
        // cleared.
        assertNull(screen.fullscreen)
    }
}
