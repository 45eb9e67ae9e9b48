/*
 * Robolectric tests that drive the dialog screen's input bar through its real views against the
 * test app's local server. They cover sending text with a reply, an edit or forwards, the location
 * attachment sheet, voice recording by touch gestures, and @-mentions. Each test opens a dialog
 * with `open`, acts on the views or the fragment, then waits for the server's JSON store
 * (`serverMsgs`) or the engine storage to change. The store holds four messages before anything is
 * sent, which is the base for every message count asserted below. After each test `stopServer`
 * calls `settle` before stopping the shared server.
 */
package com.vk.im.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vk.core.util.Screen
import com.vk.im.engine.ImEngine
import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.merge.messages.MsgHistoryFromServerMergeTask
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.ui.ImTestApp.Companion.CHAT
import com.vk.im.ui.ImTestApp.Companion.server
import com.vk.im.ui.fragments.ImDialogFragment
import com.vk.navigation.ActivityLauncher
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.MainActivity
import com.vtosters.lite.im.AppImBridge
import com.vtosters.lite.settle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The dialog screen's input bar, the screen opened from the launcher, on the local API server ([ImTestApp]). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ImTestApp::class, qualifiers = "w360dp-h1000dp")
class InputBarTest {
    /**
     * A getter, so each use reads the engine instance current at that moment rather than one
     * captured when the test class was built.
     */
    private val engine get() = ImEngine.instance

    @After
    fun stopServer() {
        // settle() runs before the server stops, so the stop is the last step of the teardown.
        settle()
        server.stop()
    }

    /** Opens the dialogs list from the launcher (to forward [fwd] when given), then the dialog [title]. */
    private fun open(title: String, fwd: Bundle? = null): FragmentHostActivity {
        // With a forward bundle, a launcher activity is built and set up, `openForward` gets an
        // `ActivityLauncher` that hands back that launcher, and `next(launcher)` takes the list it
        // started. Without one, `openMessages` gives the list directly.
        val list = if (fwd == null) openMessages() else Robolectric.buildActivity(MainActivity::class.java).setup().get().let { launcher ->
            AppImBridge.openForward(ActivityLauncher { launcher }, fwd)
            next(launcher)
        }
        // The chat's history: its last message (from the list) and message 11.
        val rows = list.findViewById<RecyclerView>(R.id.list)
        // Only the RecyclerView's laid-out children are scanned, so the wanted row must be on
        // screen. The loop repeats until a child's title equals `title`.
        var row: View? = null
        waitFor {
            row = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title).text == title }
            row != null
        }
        // Merged from index 1 of the store's messages array before the click, so the message is
        // already in storage when the dialog screen loads its history.
        MsgHistoryFromServerMergeTask(MsgJson.parse(ImTestApp.STORE.getJSONArray("messages").getJSONObject(1))).merge(engine)
        // `row` is non-null here only because the wait above ended on a match; `next(list)`
        // returns the activity the click started.
        row!!.performClick()
        return next(list)
    }

    /**
     * single() throws unless exactly one fragment is attached, so the cast also checks that the
     * screen hosts only the dialog fragment.
     */
    private fun FragmentHostActivity.fragment() = supportFragmentManager.fragments.single() as ImDialogFragment

    private fun FragmentHostActivity.edit() = findViewById<EditText>(R.id.writebar_edit)

    /**
     * Reads the server's live store on every call, so sizes reflect what the server has received
     * so far.
     */
    private fun serverMsgs() = server.store.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Advances the main looper's clock by `ms`, running tasks posted or delayed within that
     * window; the hold-time and timer checks below depend on it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Granted on the shadow application, so later permission checks pass; a request already shown
     * is not answered by this.
     */
    private fun grant(activity: Activity, vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** The shown view of [type] with [text] below [root] (the topmost first), or null. */
    private fun <T : TextView> find(root: View, type: Class<T>, text: String? = null): T? = when {
        // The root itself is tested first. A null `text` matches any text, and views that are not
        // shown are skipped even when their text matches.
        type.isInstance(root) && root.isShown && (text == null || (root as TextView).text.toString() == text) -> type.cast(root)
        // Children are walked from last to first, so of two shown "Send" buttons in one container
        // the later child is returned.
        root is ViewGroup -> (root.childCount - 1 downTo 0).firstNotNullOfOrNull { find(root.getChildAt(it), type, text) }
        else -> null
    }

    /**
     * Searches from the activity window's decor view, so views in a dialog's separate window are
     * not found this way.
     */
    private fun button(activity: Activity, text: String) = find(activity.window.decorView, Button::class.java, text)

    @Test
    fun sendSendsTheTextWithTheReplyAndTheForwardsEditsAndPutsBackTheTextOfAFailedSend() {
        val screen = open("Team")
        val fragment = screen.fragment()
        val ok = engine.storage().messages().getMsgs(CHAT).last()
        // The last stored message becomes the reply target; the same `ok` is forwarded at the end
        // of the test.
        fragment.onMsgSelected(ok)
        // The list cut to the messages it shows, at its end: the message sent is scrolled to.
        val list = screen.findViewById<ViewGroup>(R.id.msg_list_container).getChildAt(0) as RecyclerView
        waitFor { list.childCount == 2 }
        // The list is cut to the height of its two rows, so the next message lands below the
        // visible area and must be scrolled to.
        list.layoutParams.height = list.getChildAt(1).bottom - list.getChildAt(0).top
        list.requestLayout()
        // The surrounding spaces are dropped: the server receives "Sure".
        screen.edit().setText("  Sure ")
        screen.findViewById<View>(R.id.send).performClick()
        // The edit and the reply are cleared on the click itself, before the server has answered.
        assertEquals("", screen.edit().text.toString())
        assertNull(fragment.replyMsg)
        // One message is added to the four in the store.
        waitFor { serverMsgs().size == 5 }
        val sent = serverMsgs().last()
        assertEquals(listOf("Sure", CHAT, 12), listOf(sent.getString("text"), sent.getInt("peer_id"), sent.getJSONObject("reply_message").getInt("id")))
        // DONE means the local copy has the server's answer applied, which is why its vkId can
        // then equal the server's id.
        waitFor { engine.storage().messages().getMsgs(CHAT).last().syncState == MsgSyncState.DONE }
        val stored = engine.storage().messages().getMsgs(CHAT).last() as MsgFromUser
        assertEquals(listOf(sent.getInt("id"), "Sure", "ok"), listOf(stored.vkId, stored.body, stored.reply!!.body))
        // The last laid-out child being adapter position 2 (the third message) shows the list
        // scrolled to the sent message.
        waitFor { list.getChildAdapterPosition(list.getChildAt(list.childCount - 1)) == 2 }

        list.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        list.requestLayout()
        waitFor { list.childCount == 3 }
        // Child 0 is the oldest row, message 11 ("Plan"); a long click on one's own message loads
        // its text for editing.
        list.getChildAt(0).performLongClick()
        assertEquals("Plan", screen.edit().text.toString())
        screen.edit().setText("Plan B")
        screen.findViewById<View>(R.id.send).performClick()
        assertNull(fragment.editMsg)
        // The edit changes message 11 in place on the server, so the count stays at 5.
        waitFor { serverMsgs().first { it.getInt("id") == 11 }.getString("text") == "Plan B" }
        assertEquals(5, serverMsgs().size)

        // With no conversations on the server the next send fails. The toast names the chat, the
        // text goes back into the edit, and storage keeps no copy of the failed message.
        server.store.put("conversations", JSONArray())
        screen.edit().setText("Lost")
        screen.findViewById<View>(R.id.send).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "No conversation: $CHAT" && screen.edit().text.toString() == "Lost" }
        assertEquals(listOf("Plan B", "ok", "Sure"), engine.storage().messages().getMsgs(CHAT).map { (it as MsgFromUser).body })

        // A conversation for peer 2 is put back so the forward to Ann can succeed.
        server.store.put("conversations", JSONArray().put(JSONObject().put("peer_id", 2)))
        val target = open("Ann", AppImBridge.createForward(listOf(ok)))
        // The edit is empty, yet the send goes out because forwards are attached. Afterwards the
        // fragment's forward ids are cleared.
        target.findViewById<View>(R.id.send).performClick()
        waitFor { serverMsgs().size == 6 }
        assertEquals(12, serverMsgs().last().getJSONArray("fwd_messages").getJSONObject(0).getInt("id"))
        assertNull(target.fragment().forwardMsgIds)
    }

    @Test
    fun attachOpensTheLocationPickerOnceAllowedAndSendsThePickedLocationWithTheCaption() {
        val screen = open("Team")
        screen.edit().setText("Here")
        // With no location permission, attach asks for fine and coarse location, and denying both
        // shows a toast and no sheet.
        screen.findViewById<View>(R.id.attach).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // A short idle lets the posted toast run.
        idle(10)
        assertEquals("Allow access to the location to send it", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        grant(screen, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(screen.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // A recent GPS fix (time set to now) gives the picker a location to offer.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75
            longitude = 37.62
            time = System.currentTimeMillis()
        })
        screen.findViewById<View>(R.id.attach).performClick()
        var sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        idle(100)
        // A lambda over the `sheet` variable, so after `sheet` is reassigned it reads the new
        // dialog's window.
        val decor = { sheet.window!!.decorView }
        // The bar's text "Here" is carried into the sheet's caption field.
        assertEquals("Here", find(decor(), EditText::class.java)!!.text.toString())
        // Send with no location picked closes the sheet and sends nothing, so the count stays at
        // 4.
        find(decor(), Button::class.java, "Send")!!.performClick()
        idle(500)
        assertFalse(sheet.isShowing)
        assertEquals(4, serverMsgs().size)

        screen.findViewById<View>(R.id.attach).performClick()
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        idle(100)
        val item = find(decor(), CheckedTextView::class.java)!!
        // Coordinates are shown with five decimals: 55.75 becomes "55.75000".
        assertEquals("My location: 55.75000, 37.62000", item.text)
        item.performClick()
        // A long click sends but keeps the sheet open, and the input bar's edit is cleared. The
        // plain click then sends again and closes it.
        find(decor(), Button::class.java, "Send")!!.performLongClick()
        waitFor { serverMsgs().size == 5 }
        assertTrue(sheet.isShowing)
        assertEquals("", screen.edit().text.toString())
        find(decor(), Button::class.java, "Send")!!.performClick()
        waitFor { serverMsgs().size == 6 }
        assertFalse(sheet.isShowing)
        // Both messages still carry "Here", so the caption comes from the sheet's field, not from
        // the already cleared bar.
        for (msg in serverMsgs().takeLast(2)) {
            val geo = msg.getJSONArray("attachments").getJSONObject(0)
            assertEquals(listOf("Here", "geo", 55.75, 37.62), listOf(msg.getString("text"), geo.getString("type"), geo.getDouble("latitude"), geo.getDouble("longitude")))
        }
    }

    /**
     * One event with equal down and event times, at (x, y) in the view's coordinates; the default
     * (10, 10) lies inside the view.
     */
    private fun touch(view: View, action: Int, x: Float = 10f, y: Float = 10f) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * Null unless the last server message's first attachment is an audio message, so a wait on it
     * ends only once a voice message arrives.
     */
    private fun lastAudioMsg() = serverMsgs().last().optJSONArray("attachments")?.optJSONObject(0)?.takeIf { it.getString("type") == "audio_message" }

    @Test
    fun holdingTheVoiceButtonRecordsOnceAllowedReleasingSendsSlidingLeftCancels() {
        val screen = open("Team")
        val voice = screen.findViewById<View>(R.id.voice)
        // Without RECORD_AUDIO a press asks for it, and after 500 ms no recording hint has
        // appeared.
        touch(voice, MotionEvent.ACTION_DOWN)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        idle(500)
        assertNull(find(screen.window.decorView, TextView::class.java, "Slide left to cancel, up to lock"))

        grant(screen, Manifest.permission.RECORD_AUDIO)
        touch(voice, MotionEvent.ACTION_DOWN)
        idle(100)
        // Released after 100 ms: too short for recording to start, so no hint appears.
        touch(voice, MotionEvent.ACTION_UP)
        idle(500)
        assertNull(find(screen.window.decorView, TextView::class.java, "Slide left to cancel, up to lock"))

        touch(voice, MotionEvent.ACTION_DOWN)
        idle(300)
        assertTrue(find(screen.window.decorView, TextView::class.java, "Slide left to cancel, up to lock") != null)
        // Held about 2.3 s in all, the timer reads "00:02", and releasing sends a 2-second message
        // whose link is a local file URI.
        idle(2000)
        assertEquals("00:02", find(screen.window.decorView, TextView::class.java, "00:02")?.text)
        touch(voice, MotionEvent.ACTION_UP)
        waitFor { lastAudioMsg() != null }
        assertEquals(2, lastAudioMsg()!!.getInt("duration"))
        assertTrue(lastAudioMsg()!!.getString("link").startsWith("file:/"))
        assertNull(find(screen.window.decorView, TextView::class.java, "00:02"))

        touch(voice, MotionEvent.ACTION_DOWN)
        idle(1500)
        // Sliding 100 dp left after 1.5 s cancels; the count stays at 5, one voice message more
        // than the initial four.
        touch(voice, MotionEvent.ACTION_MOVE, x = -Screen.dp(100).toFloat())
        idle(500)
        assertNull(find(screen.window.decorView, TextView::class.java, "Slide left to cancel, up to lock"))
        assertEquals(5, serverMsgs().size)
    }

    @Test
    fun aShortOrLockedRecordIsKeptToPlayThenSent() {
        val screen = open("Team")
        grant(screen, Manifest.permission.RECORD_AUDIO)
        val voice = screen.findViewById<View>(R.id.voice)
        touch(voice, MotionEvent.ACTION_DOWN)
        idle(500)
        // A 500 ms hold is kept for playback with Play and Cancel instead of being sent; Cancel
        // discards it.
        touch(voice, MotionEvent.ACTION_UP)
        idle(100)
        assertTrue(button(screen, "Play") != null)
        button(screen, "Cancel")!!.performClick()
        assertNull(button(screen, "Play"))

        touch(voice, MotionEvent.ACTION_DOWN)
        idle(300)
        // Sliding 100 dp up locks the recording, so the release does not stop it and nothing is
        // sent during the next 3 s.
        touch(voice, MotionEvent.ACTION_MOVE, y = -Screen.dp(100).toFloat())
        touch(voice, MotionEvent.ACTION_UP)
        idle(3000)
        assertEquals(4, serverMsgs().size)
        // Stop ends the locked recording; the timer reads "00:03".
        button(screen, "Stop")!!.performClick()
        idle(100)
        assertEquals("00:03", find(screen.window.decorView, TextView::class.java, "00:03")?.text)

        // The shadow player reports 3000 ms of media and no preparation delay, so playback can run
        // under the looper clock.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        button(screen, "Play")!!.performClick()
        idle(1500)
        val track = AppImBridge.audioMsgPlayer().getCurrentTrack()!!
        // After 1.5 s of a 3 s track, progress is near 0.5; the check allows anything from 0.4.
        assertTrue(track.isPlaying && track.progress >= 0.4f)
        assertTrue(button(screen, "Pause") != null)
        idle(2000)
        // 3.5 s after Play the track has ended.
        assertFalse(track.isPlaying)
        button(screen, "Send")!!.performClick()
        waitFor { lastAudioMsg() != null }
        // Send posts the 3-second record, hides the preview and leaves the audio player
        // uninitialized.
        assertEquals(3, lastAudioMsg()!!.getInt("duration"))
        assertNull(button(screen, "Play"))
        assertFalse(AppImBridge.audioMsgPlayer().isInitialized())
    }

    @Test
    fun atInAChatShowsTheMatchingMembersAndPickingOneInsertsTheMention() {
        val screen = open("Team")
        val text = screen.edit().text!!
        text.append("@")
        val sheet = { screen.findViewById<View>(R.id.mentions_cl) }
        val rows = { (screen.findViewById<ViewGroup>(R.id.mentions_container).getChildAt(0) as RecyclerView).let { l -> (0 until l.childCount).map { l.getChildAt(it) as TextView } } }
        // In the chat, "@" lists Ann and Bob, without "Me".
        waitFor { sheet()?.visibility == View.VISIBLE && rows().map { it.text } == listOf("Ann", "Bob") }
        text.append("a")
        // "@a" keeps Ann only, so the match ignores case.
        waitFor { rows().map { it.text } == listOf("Ann") }
        rows().single().performClick()
        // The picked member replaces "@a" with "[id2|Ann] ": Ann's id and name, plus a trailing
        // space.
        assertEquals("[id2|Ann] ", text.toString())
        assertEquals(View.GONE, sheet().visibility)

        text.append("@x")
        // "@x" matches nobody, so the sheet hides and no rows remain.
        waitFor { sheet().visibility == View.GONE && rows().isEmpty() }

        val ann = open("Ann")
        ann.edit().text!!.append("@")
        idle(500)
        // Ann's one-to-one dialog has no mentions view at all.
        assertNull(ann.findViewById<View>(R.id.mentions_cl))
    }
}
