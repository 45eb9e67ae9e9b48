/*
 * Holds two helpers shared by these fragments, plus the chat settings screen. runCmd runs an
 * engine command on the network scheduler and delivers its outcome on the main thread, tied to a
 * CompositeDisposable that each caller clears in onDestroyView. The screen loads the dialog and
 * its members as two separate commands, stores each result in its own field and calls bind after
 * each. Dialog update events for this id reload from the cache. Row callbacks become ChatChangeCmd
 * API calls, confirmation popups or navigation carrying the dialog id.
 */
package com.vk.im.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.concurrent.VkExecutors
import com.vk.core.fragments.FragmentImpl
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.commands.dialogs.ChatChangeCmd
import com.vk.im.engine.commands.dialogs.ChatCreateCmd
import com.vk.im.engine.commands.dialogs.ChatMembersGetCmd
import com.vk.im.engine.commands.dialogs.DialogClearHistoryCmd
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.chat_settings.vc.AdapterCallback
import com.vk.im.ui.components.chat_settings.vc.ChatSettingsAdapter
import com.vk.im.ui.components.chat_settings.vc.ListItems
import com.vk.im.ui.components.common.showErrorToast
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.navigation.Navigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/** Runs [cmd] on the network thread; [onResult] or [onError] (a toast unless told) get its end on the main thread. */
internal fun <V> ImEngine.runCmd(cmd: ImEngineCmd<V>, disposables: CompositeDisposable, onError: (Throwable) -> Unit = { it.showErrorToast() },
    onResult: (V) -> Unit = {}) {
    // Subscribing starts the command. addTo ties the subscription to disposables, so clearing them
    // stops delivery of both results and errors.
    submitSingle(cmd).subscribeOn(VkExecutors.networkScheduler()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { onResult(it) }, Consumer { onError(it) }).addTo(disposables)
}

/**
 * The DialogExt handed to the navigator has only the id set and empty profiles.
 */
internal fun Context.openDialog(id: Int) = ImBridge.instance.getNavigator().openDialog(this, DialogExt(EntityValue(Dialog(id)), ProfilesSimpleInfo()))

/** The settings of the chat [ImDialogFragment.DIALOG_ID] (from its header); what the rows report goes to the engine. */
class ChatSettingsFragment : FragmentImpl(), AdapterCallback {
    private val engine = ImEngine.instance
    private val navigator = ImBridge.instance.getNavigator()
    private val disposables = CompositeDisposable()
    private val adapter = ChatSettingsAdapter(this)
    private lateinit var popup: PopupVc
    private var dialogId = 0
    private var dialog: DialogExt? = null
    // Members and their profiles arrive as one pair; until the first result it is empty.
    private var members = emptyList<DialogMember>() to ProfilesSimpleInfo()
    private var tempTitle: String? = null
    // Read from the engine config on each use.
    private val me get() = engine.getConfig().getMember().id

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialogId = requireArguments().getInt(ImDialogFragment.DIALOG_ID)
        popup = PopupVc(requireContext())
        // Only updates in which this dialog id is present trigger a reload, and the reload reads
        // the cache.
        engine.observeEvents().filter { it is OnDialogsUpdatedEvent && !it.dialogs.isMissing(dialogId) }
            .observeOn(AndroidSchedulers.mainThread()).subscribe { load(Source.CACHE) }.addTo(disposables)
        // The first load asks for actual data; event-driven reloads after it use the cache.
        load(Source.ACTUAL)
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ChatSettingsFragment.adapter
        }
    }

    private fun load(source: Source) {
        // The two commands can finish in either order. bind waits only for the dialog, so the
        // member rows may first appear empty and fill in later.
        engine.runCmd(DialogExtGetCmd(dialogId, source), disposables) {
            dialog = it
            bind()
        }
        engine.runCmd(ChatMembersGetCmd(dialogId), disposables) {
            members = it
            bind()
        }
    }

    private fun bind() {
        val ext = dialog ?: return
        val settings = ext.dialog.chatSettings ?: return
        // The header comes first, editable when changing info is allowed and the chat is not
        // casper. The invite row appears only when the user can leave and the chat is not a
        // channel, followed by one row per member. When dialog or chatSettings is null, the
        // previous items stay.
        adapter.items = listOf(ListItems.HeaderItem(ext.dialog, ext.profiles, tempTitle, settings.canChangeInfo && !ext.dialog.isCasper())) +
            listOfNotNull(ListItems.MembersInviteItem.takeIf { settings.canLeave && !settings.isChannel }) +
            members.first.map { ListItems.MemberItem(it, members.second) }
    }

    // The params are spread into ChatChangeCmd; failures show runCmd's default error toast.
    private fun change(method: String, vararg params: Pair<String, Any>) = engine.runCmd(ChatChangeCmd(dialogId, method, *params), disposables)

    private fun open(screen: Class<out FragmentImpl>) =
        Navigator(screen).apply { args.putInt(ImDialogFragment.DIALOG_ID, dialogId) }.open(requireContext())

    override fun onAvatarClick() = navigator.openProfile(requireContext(), dialogId)

    override fun onTitleChanged(title: String) {
        // tempTitle is passed to the header on every bind, so a reload during editing keeps the
        // typed text.
        tempTitle = title
    }

    override fun onTitleNotChanged() {
        tempTitle = null
    }

    override fun onTitleSubmit(title: String) {
        tempTitle = null
        // An empty title only ends the edit, without an API call.
        if (title.isNotEmpty()) change("messages.editChat", "title" to title)
    }

    override fun onAttachesClick() = open(AttachesHistoryFragment::class.java)

    override fun onSearchClick() = open(MsgSearchFragment::class.java)

    override fun onPinnedMsgClick() = requireContext().openDialog(dialogId)

    override fun onInviteLinkClick() = open(ChatInviteLinkFragment::class.java)

    // Requires the dialog and its chat settings to be loaded, since !! throws on null.
    override fun onOwnerClick() = navigator.openProfile(requireContext(), dialog!!.dialog.chatSettings!!.ownerId)

    override fun onClearHistoryClick() {
        popup.chats().showConfirm(R.string.vkim_chat_clear_history_confirm) { engine.runCmd(DialogClearHistoryCmd(dialogId), disposables) }
    }

    // Rejoining calls messages.addChatUser with the current user's own id.
    override fun onReturnClick() = change("messages.addChatUser", "user_id" to me)

    override fun onLeaveClick() {
        popup.chats().showConfirm(R.string.vkim_chat_leave_confirm) { change("messages.removeChatUser", "member_id" to me) }
    }

    // Sends time 0 when notifications are enabled and -1 when they are disabled.
    override fun onNotificationsChanged(enabled: Boolean) = change("account.setSilenceMode", "time" to if (enabled) 0 else -1)

    // The id arrives as a string and must parse as an Int; null or non-numeric input throws.
    override fun onOpenCasperChatClick(casperChatId: String?) = requireContext().openDialog(casperChatId!!.toInt())

    // The new casper chat takes this chat's title and is linked to dialogId. The id the command
    // returns opens that chat.
    override fun onCreateCasperChatClick() =
        engine.runCmd(ChatCreateCmd(dialog!!.dialog.chatSettings!!.title, true, dialogId), disposables, onResult = requireContext()::openDialog)

    override fun onInviteMembersClick() = open(ContactsFragment::class.java)

    override fun onMemberClick(member: DialogMember) = navigator.openProfile(requireContext(), member.member.id)

    override fun onKickClick(member: DialogMember) = change("messages.removeChatUser", "member_id" to member.member.id)

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops pending loads, changes and the event subscription together.
        disposables.clear()
        popup.updateAll()
    }
}
