/*
 * Checks, under Robolectric, how MsgToTextFormatter turns messages into plain text, how
 * DialogTimeFormatter writes dialog times and last-seen suffixes, and how PopupVc keeps a single
 * dialog on screen. msg() builds messages in memory and attach() parses attachments from JSON
 * strings. text() formats them together against a profile set of users 1 and 2, with member 1 as
 * the current member. Passing several messages at once is what adds sender headers, and the
 * current member decides whether a call reads as outgoing or incoming.
 */
package com.vk.im.ui

import android.app.Activity
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.users.User
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.formatters.DialogTimeFormatter
import com.vk.im.ui.formatters.MsgFwdTimeFormatter
import com.vk.im.ui.formatters.MsgToTextFormatter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The rules of the messages' plain text and of the dialogs' times, and of the popups shown one at a time. */
@RunWith(RobolectricTestRunner::class)
class MsgFormattersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val formatter = MsgToTextFormatter(context)
    /**
     * The current member: a call whose initiator_id is 1 reads as outgoing, and a message from 1
     * gets user 1's name in its header.
     */
    private val me = Member(1)
    /**
     * Only users 1 and 2 are known, so headers and mention labels can only resolve those two ids.
     */
    private val profiles = ProfilesInfo(ProfilesSimpleInfo().apply {
        users = android.util.SparseArray<User>().apply { put(1, User(1, "Me")); put(2, User(2, "Ann")) }
    })

    private fun attach(json: String) = Attach.parse(JSONObject(json))

    /**
     * Time defaults to 0, and the attachments are copied into a mutable list, so one Attach
     * instance may be passed twice.
     */
    private fun msg(from: Int, body: String, vararg attaches: Attach, time: Long = 0) = MsgFromUser().apply {
        this.from = Member(from)
        this.body = body
        this.time = time
        attachList = attaches.toMutableList()
    }

    /**
     * All messages go to one formatMessages call; with more than one, each message gets its own
     * header.
     */
    private fun text(vararg msgs: MsgFromUser) = formatter.formatMessages(msgs.toList(), profiles, me)

    @Test
    fun attachmentsAreSummedUpAndDetailedByType() {
        val video = attach("""{"type": "video", "description": "Cats", "link": "https://example.org/v1"}""")
        val doc = attach("""{"type": "doc", "description": "plan.pdf", "size": 2048, "link": "https://example.org/d1"}""")
        // A lone attachment with no body gives only its description and link, with no bracketed
        // type summary.
        assertEquals("Cats\nhttps://example.org/v1", text(msg(2, "", video)))
        // With two attachments the text opens with a bracketed list of their type names, then
        // numbers each detail; the document line also shows its size, 2048 bytes as 2.0 kB.
        assertEquals("[Video, Document]\n1. Cats\nhttps://example.org/v1\n2. plan.pdf • 2.0 kB\nhttps://example.org/d1",
            text(msg(2, "", video, doc)))
        val deleted = attach("""{"type": "deleted"}""")
        // Two attachments of the same type are named once in the summary and share one plural
        // detail line.
        assertEquals("[Deleted attachment]\nDeleted attachments", text(msg(2, "", deleted, deleted)))
        val request = attach("""{"type": "money_request", "amount": "100", "collected": "40"}""")
        assertEquals("Money request: 100, collected 40", text(msg(2, "", request)))
        // The mention markup [id2|…] is reduced to its label, the summary follows the body, and
        // with a body the request detail drops its collected part.
        assertEquals("Pay Ann\n[Money request]\nMoney request: 100", text(msg(2, "Pay [id2|Ann]", request)))
    }

    @Test
    fun callsTellTheirDirectionAndOutcomeFromTheCurrentMember() {
        // Every call is sent by user 2, so only initiator_id against member 1 sets its direction;
        // the duration is 65 seconds.
        fun call(initiator: Int, state: String) = msg(2, "", attach("""{"type": "call", "initiator_id": $initiator, "state": "$state", "duration": 65}"""))
        // A completed call shows 65 seconds as 01:05, and other states show a word in its place.
        assertEquals("Outgoing call\n01:05", text(call(1, "done")))
        assertEquals("Incoming call\nMissed", text(call(2, "cancelled")))
        assertEquals("Outgoing call\nDeclined", text(call(1, "declined")))
        assertEquals("Incoming call\nCall failed", text(call(2, "error")))
    }

    @Test
    fun severalMessagesGetHeadersAndNestedOnesAreIndented() {
        val time = 1_700_000_000_000L
        val reply = NestedMsg(Member(2), time, "Hi", emptyList(), emptyList(), null)
        // The expected time part is whatever the forward-time formatter writes, lowercased, so the
        // assertion follows that formatter's format.
        val header = MsgFwdTimeFormatter(context).format(time).toLowerCase()
        val answer = msg(1, "Hello", time = time).apply { this.reply = reply }
        // A single message gets no header, but its reply is indented two spaces under "[Reply to]"
        // with the reply's sender and time.
        assertEquals("Hello\n\n  [Reply to]\n  Ann, $header\n  Hi", text(answer))
        // With two messages each gets a "name, time" header, a blank line separates them, and the
        // reply stays indented.
        assertEquals("Ann, $header\nFirst\n\nMe, $header\nHello\n\n  [Reply to]\n  Ann, $header\n  Hi",
            text(msg(2, "First", time = time), answer))
    }

    @Test
    fun dialogTimesAreTodayYesterdayOrDated() {
        val times = DialogTimeFormatter(context)
        // formatDialogTime writes into a StringBuffer, so the helper wraps it to return a String.
        fun format(time: Long) = StringBuffer().also { times.formatDialogTime(time, it) }.toString()
        val now = System.currentTimeMillis()
        assertEquals(java.text.SimpleDateFormat("HH:mm").format(now), format(now))
        // Exactly 24 hours back reads as "yesterday".
        assertEquals("yesterday", format(now - 24 * 3600 * 1000L))
        val old = Calendar.getInstance().apply { set(2001, Calendar.MARCH, 5, 12, 0) }.timeInMillis
        assertEquals("5 Mar 2001", format(old))
        // The buffer starts non-empty; the expected text shows formatLastSeen replaces its content
        // with a separator-prefixed phrase rather than appending to it.
        val lastSeen = StringBuffer("stale")
        times.formatLastSeen(now - 5 * 60 * 1000L, lastSeen)
        assertEquals(" · 5 minutes ago", lastSeen.toString())
    }

    @Test
    fun popupsShowOneAtATimeAndUpdateAllClosesThem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(com.vtosters.lite.R.style.AppTheme)
        val popup = PopupVc(activity)
        popup.msg().showDeleteSubmit(2, false, false) {}
        val confirm = ShadowDialog.getLatestDialog()
        // Showing the progress dialog closes the confirmation still on screen, so only one popup
        // shows at a time.
        popup.msg().showDeleteProgress {}
        val progress = ShadowDialog.getLatestDialog()
        assertFalse(confirm.isShowing)
        // After hideDialogs on msg() and update() on msgRequests(), the progress dialog is still
        // showing.
        popup.msg().hideDialogs()
        popup.msgRequests().update()
        assertTrue(progress.isShowing)
        // updateAll is the call that closes it.
        popup.updateAll()
        assertFalse(progress.isShowing)
    }
}
