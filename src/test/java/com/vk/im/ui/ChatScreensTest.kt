/*
 * UI tests start at the launcher, open the dialogs list and walk through chat settings, the invite
 * link screen, contacts, the invite picker, audio attachment history and message search. They
 * check both the shown views and the changes each action makes in the local server's JSON store.
 * Each started screen is opened in a FragmentHostActivity by next, and waitFor idles the main
 * looper until the engine's results have been applied. Small view-tree helpers collect the texts
 * and views to assert on. The tall screen qualifier makes the lists tall enough that every row is
 * laid out as a child.
 */
package com.vk.im.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.vk.im.engine.ImEngine
import com.vk.im.engine.ImSettings
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.ui.ImTestApp.Companion.CHAT
import com.vk.im.ui.ImTestApp.Companion.server
import com.vk.im.ui.components.msg_search.vc.MsgSearchPagerAdapter
import com.vk.im.ui.fragments.AttachesHistoryFragment
import com.vk.im.ui.fragments.ContactsFragment
import com.vk.im.ui.fragments.ImDialogFragment
import com.vk.im.ui.media.audio.AudioPlayer
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.settle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The chat settings, invite link, contacts, audio history and search, opened from the app's start ([ImTestApp]). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ImTestApp::class, qualifiers = "w360dp-h2000dp")
class ChatScreensTest {
    /**
     * Reads the server's conversation for CHAT on each use. put calls on it change the data the
     * server answers with.
     */
    private val chat get() = conversation(CHAT)

    @Before
    fun store() {
        // put returns the store itself, so friends is set on the store as well: account 1, with
        // user 2 as its only friend.
        server.store.put("account", JSONObject().put("id", 1)).put("friends", JSONArray().put(2))
        server.store.getJSONArray("profiles").apply {
            // Index 1 of profiles is Ann (id 2), who is now shown as online.
            getJSONObject(1).put("online", 1)
            // Cid (id 4) has the phone +100. The phone book test finds him by that number.
            put(JSONObject().put("id", 4).put("name", "Cid").put("phone", "+100"))
        }
        // User 1 owns the chat, and Cid is invited to it.
        chat.put("owner_id", 1).put("invited", JSONArray().put(JSONObject().put("id", 4).put("date", ImTestApp.NOW)))
    }

    @After
    fun stopServer() {
        // Pending work settles while the server can still answer, and only then does the server
        // stop.
        settle()
        server.stop()
    }

    /**
     * The first child of the content frame, which is the hosted fragment's root view.
     */
    private fun FragmentHostActivity.content() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * Only the attached children, that is, the rows that are laid out, not every adapter item.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }

    /**
     * Depth-first. Each TextView, including EditText and buttons, gives its text. Other views that
     * are not groups give nothing.
     */
    private fun View.texts(): List<String> = if (this is TextView) listOf(text.toString()) else
        (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList()

    /**
     * The first row with an exact text match. It throws if no row has that text.
     */
    private fun RecyclerView.row(text: String) = rows().first { text in it.texts() }

    /**
     * The view and all its descendants, in pre-order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun openList(): FragmentHostActivity {
        // The STORE holds three conversations, so three rows mean the list has loaded.
        return openMessages().also { list -> waitFor { list.findViewById<RecyclerView>(R.id.list).childCount == 3 } }
    }

    /**
     * Opens the toolbar menu item on the dialogs list and returns the screen it starts.
     */
    private fun openFromList(menuItem: Int) = openList().let { list ->
        list.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(menuItem, 0)
        next(list)
    }

    /** The launcher, the dialogs list, the chat, its header's title: the chat's settings. */
    private fun openSettings(): Pair<FragmentHostActivity, RecyclerView> {
        val list = openList()
        // Opens the group chat. The Team row exists only after the list has loaded.
        list.findViewById<RecyclerView>(R.id.list).row("Team").performClick()
        val dialog = next(list)
        val title = dialog.findViewById<ViewGroup>(R.id.dialog_header).findViewById<TextView>(R.id.title)
        // The header shows "Team" only after the chat has loaded.
        waitFor { title.text == "Team" }
        title.performClick()
        val settings = next(dialog)
        val rows = settings.content() as RecyclerView
        // Six rows: the header, the invite row, members Me, Ann and Bob, and the invited Cid.
        waitFor { rows.childCount == 6 }
        return settings to rows
    }

    /**
     * Presses the positive button of the most recent AlertDialog. Leave, clear and reset each ask
     * for this confirmation.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun settingsShowTheChatAsAllowedAndItsRowsChangeItThroughTheEngine() {
        val (screen, rows) = openSettings()
        val header = rows.getChildAt(0)
        // Checks the view's own visibility flag, not whether its parents are shown.
        fun shown(id: Int) = header.findViewById<View>(id).visibility == View.VISIBLE
        assertEquals("Team", header.findViewById<EditText>(R.id.title).text.toString())
        assertEquals(listOf("Me", "Plan"), listOf(R.id.pinned_msg_sender, R.id.pinned_msg_content).map { header.findViewById<TextView>(it).text.toString() })
        // The flags follow the listed ids: casper info, link and leave are visible, and attaches,
        // return, owner and create casper are not.
        assertEquals(listOf(true, true, false, false, true, false, false), listOf(R.id.casper_info, R.id.link, R.id.attaches, R.id.return_btn,
            R.id.leave_btn, R.id.owner, R.id.create_casper).map(::shown))
        // Each row's first text after the header: the invite row, then the members, then the
        // invited Cid.
        assertEquals(listOf("Invite members", "Me", "Ann", "Bob", "Cid"), rows.rows().drop(1).map { it.texts().first() })
        val ann = rows.getChildAt(3)
        assertEquals(listOf("Ann", "online"), ann.texts())
        assertTrue(ann.findViewById<View>(R.id.online).isShown && ann.findViewById<View>(R.id.kick).isShown)
        // Row 2 is the signed-in user, Me, who gets no kick button.
        assertFalse(rows.getChildAt(2).findViewById<View>(R.id.kick).isShown)
        // The invited row's second text starts with "invited ".
        assertTrue(rows.getChildAt(5).texts()[1].startsWith("invited "))

        val title = header.findViewById<EditText>(R.id.title)
        title.requestFocus()
        // The spaces around the new title are trimmed: the server ends up with "Crew".
        title.setText("  Crew ")
        title.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Waits for both the server and the rebound header row to show the new title.
        waitFor { chat.getString("title") == "Crew" && (rows.getChildAt(0).findViewById<EditText>(R.id.title)).text.toString() == "Crew" }

        rows.getChildAt(0).findViewById<View>(R.id.notifications).performClick()
        // Turning notifications off stores -1 as disabled_until.
        waitFor { chat.optLong("disabled_until") == -1L }
        // Row 4 is Bob. Kicking him leaves members [1,2] and five rows.
        rows.getChildAt(4).findViewById<View>(R.id.kick).performClick()
        waitFor { chat.getJSONArray("members").toString() == "[1,2]" && rows.childCount == 5 }
        // After that, row 4 is the invited Cid. Kicking him clears the invitations and leaves four
        // rows.
        rows.getChildAt(4).findViewById<View>(R.id.kick).performClick()
        waitFor { chat.getJSONArray("invited").length() == 0 && rows.childCount == 4 }

        rows.getChildAt(0).findViewById<View>(R.id.clear_history).performClick()
        confirm()
        // The check passes when the store's messages JSON no longer contains the chat id and local
        // storage holds no messages for the chat.
        waitFor { server.store.getJSONArray("messages").toString().indexOf("$CHAT") < 0 && ImEngine.instance.storage().messages().getMsgs(CHAT).isEmpty() }

        rows.getChildAt(0).findViewById<View>(R.id.leave_btn).performClick()
        confirm()
        // Leaving records user 1 in left, and the header then offers the return button.
        waitFor { chat.optJSONArray("left")?.toString() == "[1]" && rows.getChildAt(0).findViewById<View>(R.id.return_btn).isShown }
        // casper is set false on the server before returning. With that, the header then shows
        // create_casper.
        chat.put("casper", false)
        rows.getChildAt(0).findViewById<View>(R.id.return_btn).performClick()
        // Returning appends user 1 after user 2.
        waitFor { chat.getJSONArray("members").toString() == "[2,1]" && rows.getChildAt(0).findViewById<View>(R.id.create_casper).isShown }
        rows.getChildAt(0).findViewById<View>(R.id.create_casper).performClick()
        // Creating the casper chat stores CHAT + 1 (2_000_000_002) on the server and starts a new
        // screen.
        waitFor { chat.optString("casper_chat_id") == "${CHAT + 1}" && shadowOf(screen).peekNextStartedActivity() != null }
        // The started screen's navigator arguments carry the new chat's id.
        assertEquals(CHAT + 1, next(screen).intent.getBundleExtra("navigator_args")!!.getInt(ImDialogFragment.DIALOG_ID))
    }

    @Test
    fun inviteLinkIsShownCopiedSharedAsQrAndReset() {
        val (settings, rows) = openSettings()
        // The link row opens the invite link screen.
        rows.getChildAt(0).findViewById<View>(R.id.link).performClick()
        val screen = next(settings)
        val link = screen.findViewById<TextView>(R.id.vkim_chat_link)
        waitFor { link.isShown && link.text.isNotEmpty() }
        assertEquals(chat.getString("link"), link.text.toString())
        // The progress view is hidden once the link is shown.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.vkim_progress).visibility)

        screen.findViewById<View>(R.id.vkim_copy).performClick()
        // Copying shows a toast and puts the link in the clipboard.
        waitFor { ShadowToast.getTextOfLatestToast() == "Link copied" }
        assertEquals(link.text, (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        screen.findViewById<View>(R.id.vkim_share).performClick()
        // The started intent wraps the share intent in EXTRA_INTENT, and that share intent carries
        // the link as text.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(link.text, share.getStringExtra(Intent.EXTRA_TEXT))

        screen.findViewById<View>(R.id.vkim_share_qr).performClick()
        // The QR dialog must hold exactly one ImageView with a bitmap.
        val qr = (ShadowDialog.getLatestDialog().window!!.decorView.all().mapNotNull { (it as? ImageView)?.drawable as? BitmapDrawable }.single()).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The bitmap's pixels are decoded with ZXing, and the decoded text must equal the link.
        assertEquals(link.text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        val old = link.text.toString()
        screen.findViewById<View>(R.id.vkim_link_invalidate).performClick()
        confirm()
        // A reset, once confirmed, shows a new link and a toast. The new link matches the
        // server's.
        waitFor { link.text.toString() != old && ShadowToast.getTextOfLatestToast() == "Link reset" }
        assertEquals(chat.getString("link"), link.text.toString())

        chat.put("is_channel", true).put("owner_id", 2)
        // Makes the chat a channel owned by user 2, then refreshes it from the network so the
        // engine sees the change.
        ImEngine.instance.submit(this, DialogExtGetCmd(CHAT, Source.NETWORK))
        rows.getChildAt(0).findViewById<View>(R.id.link).performClick()
        val channel = next(settings)
        // With the chat now a channel owned by user 2, the link request is refused.
        waitFor { ShadowToast.getTextOfLatestToast() == "Access denied" }
        assertEquals(View.GONE, channel.findViewById<View>(R.id.vkim_link_invalidate).visibility)
        assertEquals("Anyone with the link can follow the channel", channel.findViewById<TextView>(R.id.vkim_link_hint).text)
        // The progress view stays visible and the link stays hidden, because no link was loaded.
        assertTrue(channel.findViewById<View>(R.id.vkim_progress).isShown && !channel.findViewById<View>(R.id.vkim_chat_link).isShown)
    }

    /** A phone book that holds [phones]; with [fail], reading it fails. */
    class PhoneBook : ContentProvider() {
        /**
         * The uri, projection, selection and order are ignored. The cursor has only the NUMBER
         * column, with one row per phone.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = if (fail) throw SecurityException()
            else MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { phones.forEach { addRow(arrayOf(it)) } }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

        /**
         * Shared by every instance and every test. The contacts test puts both values back to
         * their defaults when it ends.
         */
        companion object {
            var phones = emptyList<String>()
            var fail = false
        }
    }

    @Test
    fun contactsFollowTheSyncOfThePhoneBookAndItsPermission() {
        // Registers PhoneBook under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        val screen = openFromList(R.id.vkim_contacts)
        val rows = screen.findViewById<RecyclerView>(R.id.list)
        // The screen hosts exactly one fragment, and the test delivers permission results to it
        // directly.
        val fragment = screen.supportFragmentManager.fragments.single() as ContactsFragment
        val texts = { rows.rows().flatMap { it.texts() } }
        waitFor { "Ann" in texts() }
        // Without the permission, a prompt with Allow comes first, followed by the friend Ann.
        assertEquals(listOf("Find your phone's contacts here", "Allow", "Ann"), texts())
        rows.getChildAt(0).findViewById<View>(R.id.vkim_content).performClick()
        // Tapping the prompt requests READ_CONTACTS and nothing else.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        // Closing the prompt leaves only the friend.
        rows.getChildAt(0).findViewById<View>(R.id.vkim_close_btn).performClick()
        waitFor { texts() == listOf("Ann") }

        // With no friends and an empty phone book, the list has nothing to show.
        server.store.put("friends", JSONArray())
        shadowOf(screen.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Result code 0 is PERMISSION_GRANTED, and the permission is granted in the shadow too.
        fragment.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(0))
        waitFor { texts() == listOf("No contacts yet", "Add contact") }
        rows.getChildAt(0).findViewById<View>(R.id.vkim_content).performClick()
        // The empty state's action opens the system's insert-contact screen.
        assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(screen).nextStartedActivity.action)

        PhoneBook.fail = true
        // The phone book now throws when read, which shows the not-synced state.
        fragment.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(0))
        waitFor { texts() == listOf("Contacts not synced", "Try again") }
        PhoneBook.fail = false
        PhoneBook.phones = listOf("+100")
        // "Try again" reads the phone book again, and +100 now matches Cid's profile.
        rows.getChildAt(0).findViewById<View>(R.id.vkim_content).performClick()
        waitFor { texts() == listOf("Cid") }
        PhoneBook.phones = emptyList()
    }

    @Test
    fun invitedContactsArePickedShownWithARemoveButtonAndInvited() {
        val (settings, rows) = openSettings()
        // Row 1 is the "Invite members" row.
        rows.getChildAt(1).performClick()
        val screen = next(settings)
        val list = screen.findViewById<RecyclerView>(R.id.list)
        val picked = screen.findViewById<RecyclerView>(R.id.selected)
        waitFor { list.rows().any { "Ann" in it.texts() } }
        list.row("Ann").performClick()
        // A picked contact appears in the selected strip.
        waitFor { picked.isShown && picked.childCount == 1 }
        picked.getChildAt(0).findViewById<View>(R.id.vkim_close_btn).performClick()
        // Removing the only pick hides the strip.
        waitFor { !picked.isShown }
        list.row("Ann").performClick()
        // The invite menu item sends the pick and closes the picker.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.vkim_invite, 0)
        waitFor { screen.isFinishing }
        // Cid's earlier invitation stays first, and Ann is appended after it.
        assertEquals(listOf(4, 2), chat.getJSONArray("invited").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } })
    }

    @Test
    fun audioHistoryPlaysPausesAndResumesTheClickedTrackUnlessAutoplayIsOff() {
        // Every media source reports a 60-second duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // With casper off, the header offers the attachments row.
        chat.put("casper", false)
        // The artist is A plus the id and the title is T plus the id. The URL points at the local
        // server's files.
        val audio = { id: Int -> JSONObject().put("type", "audio").put("artist", "A$id").put("title", "T$id").put("url", "${server.url}/files/$id.mp3") }
        // Message 20 in the chat holds the two audio tracks.
        server.store.getJSONArray("messages").put(JSONObject().put("id", 20).put("peer_id", CHAT).put("from_id", 2).put("date", ImTestApp.NOW)
            .put("attachments", JSONArray().put(audio(1)).put(audio(2))))
        val (settings, rows) = openSettings()
        rows.getChildAt(0).findViewById<View>(R.id.attaches).performClick()
        val screen = next(settings)
        val list = screen.content() as RecyclerView
        waitFor { list.childCount == 2 }
        // Each row shows the artist and the title joined by an en dash.
        assertEquals(listOf("A1 – T1", "A2 – T2"), list.rows().map { (it as TextView).text.toString() })
        val player = AudioPlayer.instance
        list.getChildAt(1).performClick()
        // Clicking the second track marks its row and starts playback.
        waitFor { list.getChildAt(1).isActivated && player.getState().isPlaying }
        assertEquals("T2", player.getState().track!!.attach.title())
        list.getChildAt(1).performClick()
        // A second click on the playing track pauses it, and the row stays marked.
        waitFor { !player.getState().isPlaying && list.getChildAt(1).isActivated }
        shadowOf(Looper.getMainLooper()).idle()
        list.getChildAt(1).performClick()
        // A third click resumes playback.
        waitFor { player.getState().isPlaying }

        // With autoplay disabled, a click on another track only selects it.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean(ImSettings.AUTOPLAY_DISABLED, true).commit()
        list.getChildAt(0).performClick()
        waitFor { list.getChildAt(0).isActivated && !list.getChildAt(1).isActivated }
        // Selection has moved to the first row, but the player is not playing.
        assertFalse(player.getState().isPlaying)
        list.getChildAt(0).performClick()
        // A second click on the selected track starts it.
        waitFor { player.getState().isPlaying }
        (screen.supportFragmentManager.fragments.single() as AttachesHistoryFragment).audio.release()
        // Releasing the fragment's audio stops playback.
        assertFalse(player.getState().isPlaying)
    }

    @Test
    fun searchListsDialogsAndMessagesOfAQueryHintsAndRecentWithoutAndOpensResults() {
        val screen = openFromList(R.id.vkim_msg_search)
        val pager = screen.findViewById<ViewPager>(R.id.pager)
        val query = screen.findViewById<EditText>(R.id.query)
        // Both lambdas read the pager's children again on each call. Page 0 lists peers and page 1
        // lists messages.
        val peers = { pager.getChildAt(0) as RecyclerView }
        val msgs = { pager.getChildAt(1) as RecyclerView }
        // Both pages load at most 32 models.
        assertEquals(listOf(32L, 32L), (pager.adapter as MsgSearchPagerAdapter).pages.map { it.modelsLimit })
        // With no query, the peers page has one row, which is itself a list of three items.
        waitFor { peers().childCount == 1 && (peers().getChildAt(0) as RecyclerView).childCount == 3 }

        query.setText("plan")
        waitFor { msgs().childCount == 1 && peers().childCount == 2 }
        // "plan" matches no peer, so the peers page shows an empty note and a link to the messages
        // page.
        assertEquals(listOf("Nothing found", "Search in messages"), peers().rows().flatMap { it.texts() })
        val hit = msgs().getChildAt(0)
        assertEquals("Team", hit.findViewById<TextView>(R.id.vkim_title).text.toString())
        val body = hit.findViewById<TextView>(R.id.vkim_msg_text).text as Spanned
        // Message 11, "Plan", is found. Its first four characters, the matched query, carry the
        // one style span.
        assertEquals(0 to 4, body.getSpans(0, body.length, StyleSpan::class.java).single().let { body.getSpanStart(it) to body.getSpanEnd(it) })
        peers().getChildAt(1).performClick()
        // The link on the peers page switches the pager to the messages page.
        assertEquals(1, pager.currentItem)

        query.setText("forwarded")
        waitFor { msgs().childCount == 1 && msgs().getChildAt(0).findViewById<TextView>(R.id.vkim_msg_text).text.toString() == "forwarded" }
        // The hint names Ann, the sender of message 12 that carries the forward, although user 3
        // wrote the forwarded text.
        assertEquals("Forwarded, from Ann", msgs().getChildAt(0).findViewById<TextView>(R.id.vkim_fwd_hint).text)
        msgs().getChildAt(0).performClick()
        // Tapping the hit opens the chat it belongs to.
        assertEquals(CHAT, next(screen).intent.getBundleExtra("navigator_args")!!.getInt(ImDialogFragment.DIALOG_ID))

        query.setText("ann")
        waitFor { peers().childCount == 2 && peers().getChildAt(0).texts() == listOf("Ann") }
        peers().getChildAt(0).performClick()
        // Tapping the peer Ann opens the dialog with peer 2.
        assertEquals(2, next(screen).intent.getBundleExtra("navigator_args")!!.getInt(ImDialogFragment.DIALOG_ID))
        query.setText("")
        // With the query cleared, a Recent section lists Ann, the peer opened just before.
        waitFor { peers().rows().drop(1).flatMap { it.texts() } == listOf("Recent", "Clear", "Ann") }
        peers().getChildAt(1).findViewById<View>(R.id.vkim_recent_clear).performClick()
        // Clearing recent leaves only the first row.
        waitFor { peers().childCount == 1 }
    }
}
