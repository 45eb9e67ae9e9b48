/*
 * Drives the dialog screen end to end under Robolectric against ImTestApp's shared fake server.
 * openAnn waits for the dialog list, merges the MSGS history into the engine, opens user 2's
 * dialog and waits until its 13 message parts are bound. parts() flattens every row's bubble
 * children in order and drops the first, so the test indexes match the MSGS list. Tests read
 * visible texts with texts(), check launched screens with opened() and shown(), and push engine
 * events or profile merges to see the rows rebind. After each test, pending work is settled before
 * the server stops.
 */
package com.vk.im.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.ui.themes.VKTheme
import com.vk.core.view.UploadProgressView
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.dto.stickers.StickerStockItem
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.Sticker
import com.vk.im.ui.stickers.StickerAnimationMapper
import com.vk.im.engine.events.OnAttachUploadFailedEvent
import com.vk.im.engine.events.OnAttachUploadProgressEvent
import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.internal.merge.messages.MsgHistoryFromServerMergeTask
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.users.User
import com.vk.im.ui.ImTestApp.Companion.server
import com.vk.im.ui.fragments.ImDialogFragment
import com.vk.im.ui.views.msg.MsgPartExpiredStorySnippet
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView
import com.vk.im.ui.views.sticker.ImStickerView
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.settle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import androidx.appcompat.widget.Toolbar
import java.io.File

/** The dialog screen's message list, opened from the launcher, on Ann's dialog holding the messages [MSGS]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ImTestApp::class, qualifiers = "w360dp-h4000dp")
class MsgListTest {
    /**
     * Read through a getter, so each use sees the current ImEngine.instance rather than one
     * captured when the test object was built.
     */
    private val engine get() = ImEngine.instance

    @After
    fun stopServer() {
        // Settles pending work first, then stops the server shared through ImTestApp's companion.
        settle()
        server.stop()
    }

    private fun openAnn(): FragmentHostActivity {
        val list = openMessages()
        val rows = list.findViewById<RecyclerView>(R.id.list)
        // The history is merged only after the dialog list shows its 3 rows.
        waitFor { rows.childCount == 3 }
        // Each MSGS entry is parsed and merged with the same task that stores server history, as
        // if it had been fetched.
        for (i in 0 until MSGS.length()) MsgHistoryFromServerMergeTask(MsgJson.parse(MSGS.getJSONObject(i))).merge(engine)
        (0 until rows.childCount).map { rows.getChildAt(it) }.single { it.findViewById<TextView>(R.id.title).text == "Ann" }.performClick()
        // next(list) is the screen started from the list, and the helper returns only once all 13
        // parts are bound.
        return next(list).also { screen -> waitFor { parts(screen).size == 13 } }
    }

    /** The parts of the messages [MSGS], oldest first (after the one of the dialog's message from the list). */
    private fun parts(screen: FragmentHostActivity): List<View> = msgs(screen).let { list ->
        (0 until list.childCount).flatMap { i -> ((list.getChildAt(i) as ViewGroup).getChildAt(0) as ViewGroup).let { b -> (0 until b.childCount).map(b::getChildAt) } }
    }.drop(1)

    /**
     * The message RecyclerView is the first child of msg_list_container.
     */
    private fun msgs(screen: FragmentHostActivity) = screen.findViewById<ViewGroup>(R.id.msg_list_container).getChildAt(0) as RecyclerView

    /**
     * Recursively collects, in view order, the non-empty text of TextViews that are shown; views
     * of any other kind add nothing.
     */
    private fun texts(view: View): List<String> = if (view is TextView) listOf(view.text.toString()).filter { view.isShown && it.isNotEmpty() }
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /**
     * Pops the next started intent, so each call consumes exactly one launch and should follow
     * exactly one click.
     */
    private fun opened(screen: FragmentHostActivity): Intent = shadowOf(screen).nextStartedActivity

    /**
     * Takes the screen started next and requires exactly one visible text in its content.
     */
    private fun shown(screen: FragmentHostActivity): String = texts(next(screen).findViewById(android.R.id.content)).single()

    @Test
    fun eachPartShowsItsContentAndAnswersClicks() {
        val screen = openAnn()
        var parts = parts(screen)
        // Part 1 is the article: its title comes first, then the button text, and a click opens
        // its link.
        assertEquals(listOf("Long read", "Open"), texts(parts[1]).take(2))
        parts[1].performClick()
        assertEquals("https://example.org/read", opened(screen).dataString)
        assertEquals(listOf("Band", "Artist"), texts(parts[2]).take(2))
        // The event part has its title at index 0 and its caption at index 2, with another text
        // between them.
        assertEquals(listOf("Concert", "Club"), texts(parts[3]).let { listOf(it[0], it[2]) })
        assertEquals(listOf("Post text", "Wall post"), texts(parts[4]).take(2))
        assertEquals(listOf("Vote?", "Poll"), texts(parts[5]).take(2))
        // A long click on the poll selects its message, and the visible header's toolbar shows the
        // count "1".
        parts[5].performLongClick()
        val header = screen.findViewById<ViewGroup>(R.id.dialog_header)
        assertEquals("1", (0 until header.childCount).map(header::getChildAt).single { it.isShown }.findViewById<Toolbar>(R.id.toolbar).title)
        // The parts are waited for and read again before the next long click, so it reaches the
        // views bound now.
        waitFor { parts(screen).size == 13 }
        parts = parts(screen)
        parts[6].performLongClick()
        // A long click on the empty message with id 23 makes it the fragment's editMsg.
        assertEquals(23, (screen.supportFragmentManager.fragments.single() as ImDialogFragment).editMsg!!.vkId)

        assertTrue(texts(parts[7]).contains("Your story"))
        // Part 7 is the story with local id 7: its loader stays hidden until a progress event for
        // id 7 (30 of 100) arrives, and a failure event then marks it activated.
        val upload = parts[7].findViewById<UploadProgressView>(R.id.loader)
        assertFalse(upload.isShown)
        engine.emitEvent(null, OnAttachUploadProgressEvent(7, 30, 100))
        waitFor { upload.isShown && upload.progress == 30 }
        engine.emitEvent(null, OnAttachUploadFailedEvent(7))
        waitFor { upload.isActivated }
        // A click on the story image opens its owner, user 1.
        parts[7].findViewById<View>(R.id.image).performClick()
        assertEquals("Me", shown(screen))
        assertEquals(listOf("Trip", "Watch"), texts(parts[8]).let { listOf(it[0], it[2]) })

        // Part 11 is the forward; its title is the name the server gives user 3, and a click opens
        // that profile.
        assertEquals(listOf("Bob"), texts(parts[11].findViewById<View>(R.id.title)))
        parts[11].performClick()
        assertEquals("Bob", shown(screen))
        // The forwarded story is deleted, so the expired snippet shows and the available-story
        // view stays hidden.
        assertTrue(parts[12].findViewById<MsgPartExpiredStorySnippet>(R.id.expired_story_view).text.startsWith("Story of Bob"))
        assertFalse(parts[12].findViewById<MsgPartIconTwoRowView>(R.id.available_story_view).isShown)
    }

    @Test
    fun profileUpdatesRebindTheMessagesShowingThemAndIgnoreOthers() {
        val screen = openAnn()
        // The test keeps this exact view and waits for its text to change, which checks that the
        // row is rebound in place.
        val fwdSender = parts(screen)[11].findViewById<TextView>(R.id.title)
        // Merges user 3, who appears in the dialog, and user 9, who appears in none of its
        // messages.
        ProfilesMergeTask(ProfilesSimpleInfo().apply {
            users = SparseArray<User>().apply { put(3, User(3, "Robert")); put(9, User(9, "Zed")) }
        }, System.currentTimeMillis()).merge(engine)
        waitFor { fwdSender.text == "Robert" }
        val dialog = (screen.supportFragmentManager.fragments.single() as ImDialogFragment).dialog
        // User 9 is not added to the dialog's profiles, since none of its messages shows that
        // user.
        assertNull(dialog.profiles.users[9])
    }

    @Test
    fun stickersPlayTheAnimationOfTheirStockItemAndKeepIt() {
        // The server serves this animation file; in pack 1 only sticker 3 points to it, and
        // sticker 4 has no animation.
        File(server.filesDir, "anim.json").writeText(LOTTIE)
        server.store.put("sticker_packs", JSONArray("""[{"id": 1, "stickers": [{"id": 3, "animation_url": "anim.json"}, {"id": 4}]}]"""))
        val screen = openAnn()
        // Part 9 is the first sticker of message 25, sticker 3.
        val sticker = parts(screen)[9].findViewById<ImStickerView>(R.id.image)
        // Robolectric plays an endless animation twice: it has played when it got past its first frame.
        waitFor { sticker.composition != null && sticker.frame > 0 }
        // The loaded animation is also written into the stored sticker attachments that getMsgs(2)
        // returns.
        waitFor { engine.storage().messages().getMsgs(2).any { m -> (m as? MsgFromUser)?.attachList?.any { it is AttachSticker && it.sticker.animation != null } == true } }
    }

    @Test
    fun aStockItemWithoutAValidAnimationIsAnError() {
        // Builds a stock item in which both the default animation and sticker 4's animation use
        // the given URL.
        val item = { url: String -> StickerStockItem.parse(JSONObject().put("id", 1).put("default_animation_url", url)
            .put("stickers", JSONArray().put(JSONObject().put("id", 4).put("animation_url", url)))) }
        // An empty URL makes the mapper throw instead of producing a sticker.
        assertThrows(VKApiIllegalResponseException::class.java) { StickerAnimationMapper(Sticker(4)).apply(item("")) }
        // A non-empty URL becomes sticker 4's animation URL.
        assertEquals("http://h/a.json", StickerAnimationMapper(Sticker(4)).apply(item("http://h/a.json")).animation!!.url)
    }

    @Test
    fun dialogThemesFromTheAppAndItsAssetsPaintTheBubbles() {
        // The first conversation gets the "secondary" style before the dialog opens, so its
        // bubbles are painted from that theme.
        server.store.getJSONArray("conversations").getJSONObject(0).put("style", "secondary")
        val screen = openAnn()
        // A row's bubble color is the default color of the GradientDrawable behind the row's first
        // child.
        val bubble = { i: Int -> ((msgs(screen).getChildAt(i) as ViewGroup).getChildAt(0).background as GradientDrawable).color!!.defaultColor }
        assertEquals(0xFFD1F2C2.toInt(), bubble(2))
        assertEquals(0xFFEBEDF0.toInt(), bubble(0))
        // The theme storage also holds named themes the dialog doesn't use, each with separate
        // light and dark palettes.
        val themes = engine.storage().dialogThemesStorage()
        assertEquals(0xFFCCE4FF.toInt(), themes.getTheme(DialogThemeName.Default)!!.themes[VKTheme.LIGHT]!!.outgoing[0].backgroundColor)
        assertEquals(0xFF44326B.toInt(), themes.getTheme(DialogThemeName.Tertiary)!!.themes[VKTheme.DARK]!!.outgoing[0].backgroundColor)
    }

    @Test
    fun aLongPressOnALinkOpensItsPopupToCopyOrOpenItAndReleaseClosesIt() {
        val screen = openAnn()
        // Part 0 is the text message, which starts with a link.
        val text = parts(screen)[0]
        // A down event at (1, 1) places the touch on the link at the start of the text before the
        // long click; the popup is the latest dialog.
        val longPress = {
            val time = SystemClock.uptimeMillis()
            text.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            text.performLongClick()
            ShadowDialog.getLatestDialog() as AlertDialog
        }
        var popup = longPress()
        // The popup lists Open, then Copy, so item 1 copies and item 0 opens.
        assertEquals(listOf("Open", "Copy"), (0 until popup.listView.adapter.count).map { popup.listView.adapter.getItem(it) })
        popup.listView.performItemClick(null, 1, 1)
        assertEquals("https://example.org/a", (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        longPress().listView.performItemClick(null, 0, 0)
        assertEquals("https://example.org/a", opened(screen).dataString)

        popup = longPress()
        assertTrue(popup.isShowing)
        // Removing the fragment dismisses a popup that is still open.
        screen.supportFragmentManager.beginTransaction().remove(screen.supportFragmentManager.fragments.single()).commitNow()
        assertFalse(popup.isShowing)
    }

    @Test
    fun aHashtagsSearchOpensTheMessageSearchOfTheDialogWithIt() {
        val screen = openAnn()
        // A new message 40 from user 2 holding a hashtag is merged, which makes 14 parts.
        MsgHistoryFromServerMergeTask(MsgJson.parse(msg(40, 2, "#news"))).merge(engine)
        waitFor { parts(screen).size == 14 }
        val text = parts(screen).last()
        val time = SystemClock.uptimeMillis()
        text.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        text.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // The first popup item on a hashtag opens the message search with the tag already in its
        // query.
        assertEquals("#news", next(screen).findViewById<EditText>(R.id.query).text.toString())
    }

    private companion object {
        /**
         * A minimal Lottie composition: 64×64, 30 frames at 30 fps, no layers.
         */
        const val LOTTIE = """{"v":"5.5.2","fr":30,"ip":0,"op":30,"w":64,"h":64,"nm":"a","ddd":0,"assets":[],"layers":[]}"""

        /**
         * Builds a server message in peer 2's dialog with date NOW + id, so the messages sort by
         * id, and parses each attachment string into the attachments array.
         */
        fun msg(id: Int, from: Int, text: String, vararg attaches: String) = JSONObject().put("id", id).put("peer_id", 2)
            .put("from_id", from).put("date", ImTestApp.NOW + id).put("text", text).put("attachments", JSONArray(attaches.map { JSONObject(it) }))

        /** Ann's dialog: 13 parts (the text, 5 attachments, an empty message, story and narrative, 2 stickers, a forward). */
        val MSGS: JSONArray = JSONArray()
            .put(msg(20, 2, "https://example.org/a 1234567"))
            .put(msg(21, 1, "", """{"type": "article", "state": "available", "title": "Long read", "owner_id": -5,
                "link": "https://example.org/read"}""", """{"type": "artist", "name": "Band"}""",
                """{"type": "event", "title": "Concert", "time": 1700000000, "caption": "Club"}""",
                """{"type": "wall", "text": "Post text"}""", """{"type": "poll", "poll": {"title": "Vote?"}}"""))
            .put(msg(23, 1, ""))
            .put(msg(24, 1, "", """{"type": "story", "owner_id": 1, "local_id": 7, "expires_at": 4000000000}""",
                """{"type": "narrative", "title": "Trip", "owner_id": 1, "local_id": 8}"""))
            .put(msg(25, 2, "", """{"type": "sticker", "sticker_id": 3}""", """{"type": "sticker", "sticker_id": 4}"""))
            .put(msg(26, 2, "").put("fwd_messages", JSONArray().put(msg(0, 3, "",
                """{"type": "story", "owner_id": 3, "is_deleted": true}"""))))
    }
}
