/*
 * Robolectric tests over the messenger's screens as the launcher opens them: the dialogs list with
 * filter, search and chat creation, the dialog header with member and typing indicators, message
 * selection and its actions, delete and spam, forwarding, the top banners, the business note and
 * the message request bar. Screens are opened through `openList`, `openDialog` or `openShop` and
 * walked with small view finders. Outcomes are checked in the views, in the server's JSON store
 * and in the engine storage. As in the input bar tests, teardown calls `settle` before stopping
 * the shared server.
 */
package com.vk.im.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen
import com.vk.core.view.search.MilkshakeSearchView
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.commands.dialogs.DialogsGetByIdArgs
import com.vk.im.engine.commands.dialogs.DialogsGetByIdCmd
import com.vk.im.engine.events.OnDialogTypingEvent
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.BusinessNotifyInfo
import com.vk.im.engine.models.dialogs.DialogApiModel
import com.vk.im.ui.ImTestApp.Companion.CHAT
import com.vk.im.ui.ImTestApp.Companion.server
import com.vk.im.ui.drawables.CasperIndicatorDrawable
import com.vk.im.ui.drawables.RecordingDrawable
import com.vk.im.ui.drawables.TypingDrawable
import com.vk.im.ui.fragments.ChatSettingsFragment
import com.vk.im.ui.fragments.ImDialogFragment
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The messenger's screens as the launcher opens them, on the local API server's store ([ImTestApp]). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ImTestApp::class, qualifiers = "w360dp-h1000dp")
class MessengerTest {
    /**
     * A getter, so each use reads the engine instance current at that moment.
     */
    private val engine get() = ImEngine.instance

    @After
    fun stopServer() {
        // settle() runs before the server is stopped.
        settle()
        server.stop()
    }

    /**
     * single() throws unless exactly one fragment is attached.
     */
    private fun FragmentHostActivity.dialogScreen() = supportFragmentManager.fragments.single() as ImDialogFragment

    /**
     * Reads the first child of the content view as a TextView; on the member screens opened here,
     * that text is the member's name.
     */
    private fun FragmentHostActivity.text(): String = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

    /**
     * The navigator's argument bundle; !! throws when the activity was started without it.
     */
    private fun args(activity: FragmentHostActivity) = activity.intent.getBundleExtra("navigator_args")!!

    private fun openList(): FragmentHostActivity {
        // Returns only after at least one row is laid out, so callers can read rows straight away.
        return openMessages().also { list -> waitFor { rows(list).isNotEmpty() } }
    }

    /**
     * Only laid-out children are read, so dialogs scrolled off screen are not listed.
     */
    private fun rows(list: FragmentHostActivity): List<String> = list.findViewById<RecyclerView>(R.id.list).let { view ->
        (0 until view.childCount).map { view.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /**
     * single() throws if no row, or more than one, has this title.
     */
    private fun row(list: FragmentHostActivity, title: String) = list.findViewById<RecyclerView>(R.id.list).let { view ->
        (0 until view.childCount).map { view.getChildAt(it) }.single { it.findViewById<TextView>(R.id.title).text == title }
    }

    /** Opens the dialog from the list; the chat's history (messages 11 and 12) comes from the server. */
    private fun openDialog(title: String): FragmentHostActivity {
        val list = openList()
        row(list, title).performClick()
        return next(list)
    }

    /**
     * The message RecyclerView is the first child of its container.
     */
    private fun msgs(screen: FragmentHostActivity) = screen.findViewById<ViewGroup>(R.id.msg_list_container).getChildAt(0) as RecyclerView

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun popupItems(): RecyclerView {
        var list: RecyclerView? = null
        // The dialog's first RecyclerView is searched again on each pass until it has items, since
        // the popup fills in after it is shown.
        waitFor { list = find(latestDialog().window!!.decorView); (list?.childCount ?: 0) > 0 }
        return list!!
    }

    private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

    /**
     * Depth-first with the first child first; unlike the input bar finder it does not skip hidden
     * views.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * The header holds several layouts and exactly one is visible. The id is looked up only in
     * that one, so the same id reaches whichever header is shown at the time.
     */
    private fun header(screen: FragmentHostActivity, id: Int) = screen.findViewById<ViewGroup>(R.id.dialog_header)
        .let { h -> (0 until h.childCount).map { h.getChildAt(it) }.single { it.visibility == View.VISIBLE } }.findViewById<View>(id)

    private fun actionsToolbar(screen: FragmentHostActivity) = header(screen, R.id.toolbar) as Toolbar

    private fun serverMsgIds() = server.store.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun listShowsTheEngineDialogsFiltersSearchesAndOpensADialog() {
        val list = openList()
        // Dialogs appear in the order Shop, Team, Ann.
        assertEquals(listOf("Shop", "Team", "Ann"), rows(list))
        val team = row(list, "Team")
        val last = team.findViewById<TextView>(R.id.text).text.toString()
        // The preview of Team's last message shows the forwarded message indented under its count
        // and sender, then the text "ok".
        assertTrue(last, last.startsWith("[1 forwarded message]\n  Bob, ") && last.endsWith("\n  forwarded\n\nok"))
        assertEquals("2", team.findViewById<TextView>(R.id.unread).text)
        // With no unread messages, Ann's counter is hidden, not shown as zero.
        assertEquals(View.GONE, row(list, "Ann").findViewById<View>(R.id.unread).visibility)
        assertEquals("Hi Me", row(list, "Ann").findViewById<TextView>(R.id.text).text)
        assertTrue(team.findViewById<TextView>(R.id.time).text.isNotEmpty())

        list.findViewById<View>(R.id.toolbar).performClick()
        // The toolbar's popup opens, and its second item filters to unread dialogs, which removes
        // Ann and titles the list "Unread".
        popupItems().getChildAt(1).performClick()
        waitFor { rows(list) == listOf("Shop", "Team") }
        assertEquals("Unread", list.findViewById<Toolbar>(R.id.toolbar).title)

        list.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.vkim_search_menu, 0)
        val search = list.findViewById<MilkshakeSearchView>(R.id.vkim_search)
        (search.getChildAt(1) as EditText).setText("TE")
        waitFor { rows(list) == listOf("Team") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Back closes the search and hides its view, and the list returns to the still active
        // unread filter.
        list.onBackPressed()
        waitFor { rows(list) == listOf("Shop", "Team") && search.visibility == View.GONE }

        row(list, "Team").performClick()
        val screen = next(list)
        assertEquals(CHAT, args(screen).getInt(ImDialogFragment.DIALOG_ID))
        waitFor { (header(screen, R.id.title) as TextView).text == "Team" }
    }

    @Test
    fun createMessagePopupCreatesAChatOnTheServerAndOpensIt() {
        val list = openList()
        list.findViewById<View>(R.id.create).performClick()
        val items = popupItems()
        // The popup's second item offers a casper chat.
        assertEquals("New casper chat", items.getChildAt(1).findViewById<TextView>(R.id.label).text)
        items.getChildAt(1).performClick()
        val input = latestDialog()
        // Idling lets the input dialog build its views before the EditText is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        find<EditText>(input.window!!.decorView)!!.setText("Trip")
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The chat is created on the server first, so the new activity starts only later.
        waitFor { shadowOf(list).peekNextStartedActivity() != null }
        val screen = next(list)
        assertEquals(CHAT + 1, args(screen).getInt(ImDialogFragment.DIALOG_ID))
        // The new chat takes the next id after CHAT and is stored on the server as casper.
        assertTrue(conversation(CHAT + 1).getBoolean("casper"))
        waitFor { (header(screen, R.id.title) as TextView).text == "Trip" }
        // The new chat heads the list.
        waitFor { rows(list).first() == "Trip" }
    }

    @Test
    fun headerShowsTheDialogItsMembersAndIndicatorsAndOpensThroughTheNavigator() {
        // Set before the dialog opens, so the server's data carries it; Ann's dialog later shows
        // "online" from this flag.
        server.store.getJSONArray("profiles").getJSONObject(1).put("online", 1)
        val screen = openDialog("Team")
        waitFor { (header(screen, R.id.subtitle) as TextView).text == "3 members" }
        // A casper chat's avatar shows the casper indicator drawable.
        assertTrue((header(screen, R.id.avatar) as ImageView).drawable is CasperIndicatorDrawable)
        val members = header(screen, R.id.members) as ViewGroup
        assertEquals(listOf("Me", "Ann", "Bob"), (0 until members.childCount).map { (members.getChildAt(it) as TextView).text })

        val subtitle = header(screen, R.id.subtitle) as TextView
        // Member 2 (Ann) typing sets the subtitle and a running typing drawable.
        engine.emitEvent(null, OnDialogTypingEvent(CHAT, Member(2)))
        waitFor { subtitle.text == "Ann is typing" }
        assertTrue((subtitle.compoundDrawablesRelative[0] as TypingDrawable).isRunning)
        // The extra `true` marks recording: the subtitle and drawable switch to voice recording.
        engine.emitEvent(null, OnDialogTypingEvent(CHAT, Member(3), true))
        waitFor { subtitle.text == "Bob is recording a voice message" }
        assertTrue((subtitle.compoundDrawablesRelative[0] as RecordingDrawable).isRunning)
        // A null member ends the activity, restoring "3 members" and removing the drawable.
        engine.emitEvent(null, OnDialogTypingEvent(CHAT, null))
        waitFor { subtitle.text == "3 members" && subtitle.compoundDrawablesRelative[0] == null }

        // The third member is Bob; tapping him opens his screen, and tapping the title opens the
        // chat settings.
        members.getChildAt(2).performClick()
        assertEquals("Bob", next(screen).text())
        header(screen, R.id.title).performClick()
        assertTrue(next(screen).supportFragmentManager.fragments.single() is ChatSettingsFragment)
        val ann = openDialog("Ann")
        waitFor { (header(ann, R.id.subtitle) as TextView).text == "online" }
    }

    @Test
    fun selectingMessagesSwitchesToTheActionsHeaderAndBackStepsOutOfActionsAndEdit() {
        val screen = openDialog("Team")
        val list = msgs(screen)
        waitFor { list.childCount == 2 }
        // One's own message on the right, Ann's on the left.
        assertEquals(list.width - Screen.dp(8), (list.getChildAt(0) as ViewGroup).getChildAt(0).right)
        assertEquals(Screen.dp(8), (list.getChildAt(1) as ViewGroup).getChildAt(0).left)
        list.getChildAt(0).performClick()
        val toolbar = actionsToolbar(screen)
        assertEquals("1", toolbar.title)
        val visible = { (0 until toolbar.menu.size()).filter { toolbar.menu.getItem(it).isVisible }.map { toolbar.menu.getItem(it).itemId } }
        // With one of one's own messages selected, reply, forward, copy and delete are offered.
        assertEquals(listOf(R.id.action_reply, R.id.action_forward, R.id.action_copy, R.id.action_delete), visible())
        list.getChildAt(1).performClick()
        assertEquals("2", toolbar.title)
        // With two selected, the title counts 2 and reply is no longer offered.
        assertEquals(listOf(R.id.action_forward, R.id.action_copy, R.id.action_delete), visible())

        toolbar.menu.performIdentifierAction(R.id.action_copy, 0)
        waitFor { ShadowToast.getTextOfLatestToast() == "Copied" }
        val copied = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // Each copied message starts with its sender and time header, followed by its text, its
        // link attachment and the link. Forwards are indented by two spaces under their count.
        assertTrue(copied, copied.startsWith("Me, ") && copied.contains("\nPlan\n[Link]\nDoc\nhttps://example.org/plan\n\nAnn, "))
        assertTrue(copied, copied.contains("\n\n  [1 forwarded message]\n  Bob, ") && copied.endsWith("\n  forwarded\n\nok"))
        // Copying ends the selection, so the normal header is back.
        assertTrue(header(screen, R.id.title) is TextView)

        waitFor { list.childCount == 2 }
        list.getChildAt(1).performClick()
        // Back with a selection clears it and stays on the screen.
        screen.onBackPressed()
        assertTrue(header(screen, R.id.title) is TextView)
        waitFor { list.childCount == 2 }
        // A long click on one's own message enters editing for message 11.
        list.getChildAt(0).performLongClick()
        assertEquals("Editing", actionsToolbar(screen).title)
        assertEquals(11, screen.dialogScreen().editMsg!!.vkId)
        // The first back leaves editing and the second closes the screen.
        screen.onBackPressed()
        assertTrue(header(screen, R.id.title) is TextView)
        assertNull(screen.dialogScreen().editMsg)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deleteAndSpamAreConfirmedThenDoneOnTheServerAndTheStorage() {
        val screen = openDialog("Team")
        val list = msgs(screen)
        waitFor { list.childCount == 2 }
        list.getChildAt(0).performClick()
        actionsToolbar(screen).menu.performIdentifierAction(R.id.action_delete, 0)
        val confirm = latestDialog()
        // The confirmation offers "Also for all members" as its first item.
        assertEquals("Also for all members", (confirm.listView.adapter.getItem(0)))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.childCount == 1 && ShadowToast.getTextOfLatestToast() == "Deleted" }
        // Message 11 is removed from both the list and the server's store.
        assertFalse(11 in serverMsgIds())
        assertTrue(header(screen, R.id.title) is TextView)

        waitFor { list.getChildAt(0) != null }
        list.getChildAt(0).performClick()
        val toolbar = actionsToolbar(screen)
        // Spam is offered for the remaining message, 12, which is Ann's.
        assertTrue(toolbar.menu.findItem(R.id.action_spam).isVisible)
        // With the server's messages emptied, the spam report fails: the toast names message 12,
        // and the message and its selection ("1") stay.
        server.store.put("messages", JSONArray())
        toolbar.menu.performIdentifierAction(R.id.action_spam, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "No message: 12" }
        assertEquals(1, list.childCount)
        assertEquals("1", actionsToolbar(screen).title)

        // A bare message 12 is put back, so the next report succeeds, empties the list and is
        // recorded in the server's spam array.
        server.store.getJSONArray("messages").put(JSONObject().put("id", 12).put("peer_id", CHAT))
        toolbar.menu.performIdentifierAction(R.id.action_spam, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { list.childCount == 0 && ShadowToast.getTextOfLatestToast() == "Reported as spam" }
        assertEquals(12, server.store.getJSONArray("spam").getJSONObject(0).getInt("id"))
    }

    @Test
    fun forwardOpensTheListToPickTheDialogThatGetsTheMessages() {
        val screen = openDialog("Team")
        val list = msgs(screen)
        waitFor { list.childCount == 2 }
        list.getChildAt(1).performClick()
        // Index 1 in storage is the same message as list child 1, so this is the selected
        // message's local id.
        val forwarded = engine.storage().messages().getMsgs(CHAT)[1].localId
        actionsToolbar(screen).menu.performIdentifierAction(R.id.action_forward, 0)
        val picker = next(screen)
        // The picker lists all three dialogs.
        waitFor { rows(picker).size == 3 }
        row(picker, "Ann").performClick()
        assertTrue(picker.isFinishing)
        val target = next(picker)
        assertEquals(2, args(target).getInt(ImDialogFragment.DIALOG_ID))
        // Ann's dialog (id 2) opens holding the picked message's local id as its forward.
        assertEquals(listOf(forwarded), target.dialogScreen().forwardMsgIds!!.toList())
        header(target, R.id.avatar).performClick()
        // The avatar opens Ann's screen.
        assertEquals("Ann", next(target).text())
    }

    @Test
    fun bannersShowThePinnedMessageTheBarAndThePlayerAndReportTheirHeight() {
        val screen = openDialog("Team")
        val pinned = screen.findViewById<ViewGroup>(R.id.pinned_msg_container)
        val bar = screen.findViewById<ViewGroup>(R.id.bar_container)
        val list = msgs(screen)
        // The pinned message shows once the bar is gone.
        waitFor { bar.visibility == View.VISIBLE && bar.height > 0 && list.paddingTop == bar.height + Screen.dp(4) }
        assertEquals("Ann invited you", (bar.getChildAt(0) as TextView).text)
        assertFalse(pinned.isShown)
        conversation(CHAT).remove("bar")
        // Removing the bar from the server's conversation and refetching the dialog from the
        // network makes the bar go away and the pinned message show.
        engine.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(CHAT, Source.NETWORK, true, null)))
        waitFor { pinned.isShown && !bar.isShown }
        // The pinned preview lists the text, the link attachment and the link on separate lines.
        assertEquals("Plan\n[Link]\nDoc\nhttps://example.org/plan", (pinned.getChildAt(0) as TextView).text.toString())
        waitFor { pinned.height > 0 && list.paddingTop == pinned.height + Screen.dp(4) }

        val fragment = screen.dialogScreen()
        fragment.player.text = "Voice message"
        fragment.bannerVc.showPlayer(true)
        val player = screen.findViewById<ViewGroup>(R.id.player_container)
        // With two banners shown, the padding uses the taller one: heights 48 and 64 give 64 plus
        // dp(4).
        waitFor { player.isShown && player.height > 0 && list.paddingTop == maxOf(pinned.height, player.height) + Screen.dp(4) }
        assertEquals("Voice message", (player.getChildAt(0) as TextView).text)
        fragment.bannerVc.showPlayer(false)
        waitFor { player.visibility == View.GONE }
    }

    /**
     * Stores the Shop dialog (id -5) in local storage with a visible business note. `syncTime`
     * sets the age of that cache.
     */
    private fun putShop(note: String, syncTime: Long) = engine.storage().dialogs().put(listOf(DialogApiModel(-5, 1, 0, false,
        businessNotifyInfo = BusinessNotifyInfo(note, "cached"), isBusinessNotifyInfoVisible = true)), syncTime)

    private fun openShop(): FragmentHostActivity {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dialog is read from the cache for -5, and the result of that submit is handed to
        // `openDialog`.
        AppImBridge.openDialog(launcher, engine.submit(this, DialogExtGetCmd(-5, Source.CACHE)))
        return next(launcher)
    }

    @Test
    fun businessNotifyShowsTheCachedNoteThenTheServersWhenExpiredAndHidesAndOpensIt() {
        putShop("Cached note", System.currentTimeMillis())
        var screen = openShop()
        val note = { screen.findViewById<ViewGroup>(R.id.business_notify_container).getChildAt(0)?.findViewById<TextView>(R.id.text) }
        // A cache synced just now is shown as is.
        waitFor { note()?.text == "Cached note" && note()!!.isShown }

        // With sync time 0, the cached note is replaced by the server's, and the stored entry is
        // no longer expired afterwards.
        putShop("Cached note", 0)
        screen = openShop()
        waitFor { note()?.text == "Order shipped" }
        assertFalse(engine.storage().dialogs().get(listOf(-5)).getValue(-5).isExpired)
        note()!!.performClick()
        // Tapping the note shows its details in a dialog.
        assertEquals("On its way", latestDialog().findViewById<TextView>(android.R.id.message)!!.text)

        screen.findViewById<View>(R.id.hide).performClick()
        waitFor { screen.findViewById<View>(R.id.business_notify_container).visibility == View.GONE }
        // Hiding clears the visible flag both on the server and in storage.
        assertFalse(conversation(-5).getBoolean("business_notify_visible"))
        assertFalse(engine.storage().dialogs().get(listOf(-5)).getValue(-5).value!!.isBusinessNotifyInfoVisible)

        // commit() writes the setting synchronously, so it is in place before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean(AppImBridge.BUSINESS_NOTIFY_SETTING, false).commit()
        putShop("Cached note", System.currentTimeMillis())
        screen = openShop()
        waitFor { note() != null }
        // With the setting off, the note view exists but its container stays hidden, though the
        // stored flag says visible.
        assertEquals(View.GONE, (note()!!.parent as View).visibility)
    }

    @Test
    fun requestBarAcceptsAtOnceAndRejectsAfterConfirmation() {
        // Ann's conversation is set to pending. Shop's is already pending in the store, since its
        // bar shows with no change.
        conversation(2).put("msg_request", "pending")
        val shop = openDialog("Shop")
        val bar = shop.findViewById<View>(R.id.msg_request_container)
        waitFor { bar.visibility == View.VISIBLE }
        // Accepting needs no confirmation and sets the status on the server and in storage.
        shop.findViewById<View>(R.id.msg_request_accept).performClick()
        waitFor { bar.visibility == View.GONE }
        assertEquals("accepted", conversation(-5).getString("msg_request"))
        assertEquals(MsgRequestStatus.ACCEPTED, engine.storage().dialogs().get(listOf(-5)).getValue(-5).value!!.msgRequestStatus)

        val ann = openDialog("Ann").also { waitFor { it.findViewById<View>(R.id.msg_request_container).visibility == View.VISIBLE } }
        ann.findViewById<View>(R.id.msg_request_reject).performClick()
        assertTrue(latestDialog().isShowing)
        // Dismissing the confirmation leaves the request pending on the server.
        ann.dialogScreen().msgRequestVc.hidePopup()
        assertFalse(latestDialog().isShowing)
        assertEquals("pending", conversation(2).getString("msg_request"))
        ann.findViewById<View>(R.id.msg_request_reject).performClick()
        // Confirming rejects: the bar hides and the server stores "rejected".
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ann.findViewById<View>(R.id.msg_request_container).visibility == View.GONE }
        assertEquals("rejected", conversation(2).getString("msg_request"))
    }
}
