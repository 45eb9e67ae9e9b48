/*
 * Shows the dialog's messages in a RecyclerView added to the container. It loads them with
 * MsgHistoryGetCmd together with the colors of the dialog's theme, and loads again from cache
 * whenever the engine reports changed messages or a new dialog is set. Selection is a set of local
 * ids held by the adapter: clicks toggle it and report the selected messages in list order to
 * onSelected, and long clicks on one's own messages go to onEdit. Profile and upload events update
 * the holders on screen in place, without a load. Every subscription goes into one
 * CompositeDisposable that release disposes.
 */
package com.vk.im.ui.fragments

import com.vk.core.util.toActivity
import android.util.SparseArray
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.concurrent.VkExecutors
import com.vk.core.ui.themes.VKTheme
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.core.util.RxUtil
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.commands.messages.MsgUpdateCmd
import com.vk.im.engine.events.OnAttachUploadFailedEvent
import com.vk.im.engine.events.OnAttachUploadProgressEvent
import com.vk.im.engine.events.OnMsgsChangedEvent
import com.vk.im.engine.events.OnProfilesUpdatedEvent
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.utils.collection.IntArrayList
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.ContactBinder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EmailBinder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.GroupBinder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgListAdapter
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.UserBinder
import com.vk.im.ui.views.span.ImBridgeOnSpanLongPressListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The dialog's messages in [container], oldest first, each as its parts ([MsgListAdapter]) painted in the dialog's
 * theme: a click selects a message or unselects it, a long click on one's own edits it; the parts open what they
 * show. Profiles the engine stores anew are shown at once, and so are the uploads of attachments.
 */
class MsgListVc(
    container: ViewGroup,
    private val engine: ImEngine,
    private var dialog: DialogExt,
    private val onSelected: (List<Msg>) -> Unit,
    private val onEdit: (Msg) -> Unit
) : MsgPartHolderBase.Callback {
    private val list = RecyclerView(container.context)
    private val bridge = ImBridge.instance
    /**
     * toActivity()!! throws when the container's context is not an activity.
     */
    private val spans = ImBridgeOnSpanLongPressListener(dialog, bridge, container.context.toActivity()!!)
    /**
     * The adapter calls toggle and edit directly, besides the Callback methods below.
     */
    private val adapter = MsgListAdapter(this, spans, ::toggle, ::edit)
    private val disposables = CompositeDisposable()

    init {
        // The current member, compared with a message's sender in edit.
        adapter.member = engine.getConfig().getMember()
        adapter.profiles = dialog.profiles
        // stackFromEnd makes the list fill from the bottom.
        list.layoutManager = LinearLayoutManager(container.context).apply { stackFromEnd = true }
        list.adapter = adapter
        list.itemAnimator = null
        container.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Handled on the main thread. Any OnMsgsChangedEvent, for whichever message, triggers a
        // load from cache. A failed upload is passed as progress 0 of 0 with the failure flag set.
        engine.observeEvents().observeOn(AndroidSchedulers.mainThread()).subscribe { e ->
            when (e) {
                is OnMsgsChangedEvent -> load()
                is OnProfilesUpdatedEvent -> onProfilesUpdated(e.profiles)
                is OnAttachUploadProgressEvent -> adapter.onUpload(holders(), e.localId, e.progress, e.max)
                is OnAttachUploadFailedEvent -> adapter.onUpload(holders(), e.localId, 0, 0, true)
            }
        }.addTo(disposables)
        // Only the first load goes to the network; later loads use the CACHE default.
        load(Source.NETWORK)
    }

    /**
     * Swaps the profiles the adapter reads, then reloads.
     */
    fun setDialog(dialog: DialogExt) {
        this.dialog = dialog
        adapter.profiles = dialog.profiles
        load()
    }

    /**
     * onSelected is not called here.
     */
    fun clearSelection() {
        adapter.selected.clear()
        adapter.notifyDataSetChanged()
    }

    /** Leaves room for the banners over the list. */
    fun setTopPadding(padding: Int) = list.setPadding(0, padding, 0, 0)

    /** Stops hearing the engine and closes the popups of the links. */
    fun release() {
        // A disposed CompositeDisposable also disposes anything added later, so a load started
        // after release never delivers.
        disposables.dispose()
        spans.release()
    }

    /** Shows the stored messages (a list at its end stays there); from the [source] NETWORK, after the server's latest ones are stored. */
    private fun load(source: Source = Source.CACHE) {
        // The theme name is read before the background work starts.
        val theme = dialog.dialog.themeName
        // The map step runs on the background scheduler. It picks the LIGHT colors when
        // VKThemeHelper.isLather() is true and DARK otherwise, and the colors are null when the
        // theme is not stored.
        engine.submitSingle(MsgHistoryGetCmd(dialog.dialog.id, source))
            .map { it to engine.storage().dialogThemesStorage().getTheme(theme)?.themes?.get(if (VKThemeHelper.isLather()) VKTheme.LIGHT else VKTheme.DARK) }
            .subscribeOn(if (source == Source.CACHE) VkExecutors.cacheScheduler() else VkExecutors.networkScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (msgs, colors) ->
                val atEnd = !list.canScrollVertically(1)
                // atEnd is measured before the new messages are set, so a list that could not
                // scroll further down stays at its end.
                adapter.msgs = msgs
                adapter.colors = colors
                // Keeps only the selected ids still present. For example, a selection of {5, 7}
                // with messages 5 and 6 loaded becomes {5}, and onSelected is not called for the
                // dropped ids.
                adapter.selected.retainAll(msgs.map { msg -> msg.localId })
                adapter.notifyDataSetChanged()
                // The itemCount guard avoids scrolling to position -1 in an empty list.
                if (atEnd && adapter.itemCount > 0) list.scrollToPosition(adapter.itemCount - 1)
            }, RxUtil.errorConsumer()).addTo(disposables)
    }

    /**
     * Only holders attached as child views; every child is cast to MsgVh.
     */
    private fun holders() = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as MsgListAdapter.MsgVh }

    /** The dialog's profiles that [changed] holds anew are updated, and the messages showing them rebound. */
    private fun onProfilesUpdated(changed: ProfilesSimpleInfo) {
        // adapter.profiles is changed in place. It is the same object as dialog.profiles when set
        // from setDialog.
        val held = adapter.profiles
        // Each id list holds every changed id, including ids that copy did not put into held.
        val users = copy(changed.users, held.users)
        val groups = copy(changed.groups, held.groups)
        val contacts = copy(changed.contacts, held.contacts)
        val emails = copy(changed.emails, held.emails)
        for (vh in holders()) {
            users.forEach(UserBinder(held, vh))
            groups.forEach(GroupBinder(held, vh))
            contacts.forEach(ContactBinder(held, vh))
            emails.forEach(EmailBinder(held, vh))
        }
    }

    /** Puts the [changed] profiles that [held] holds into it (the others stay out); the ids of the changed ones. */
    private fun <T> copy(changed: SparseArray<T>, held: SparseArray<T>): IntCollection = IntArrayList().also { ids ->
        for (i in 0 until changed.size()) {
            // For example, changed {1, 2} and held {2, 3}: held gets the new 2, and 1 stays out,
            // but the result is [1, 2].
            ids.add(changed.keyAt(i))
            if (held.indexOfKey(changed.keyAt(i)) >= 0) held.put(changed.keyAt(i), changed.valueAt(i))
        }
    }

    private fun toggle(msg: Msg) {
        // remove returns false for an id that was not selected, and that id is then added.
        if (!adapter.selected.remove(msg.localId)) adapter.selected.add(msg.localId)
        adapter.notifyDataSetChanged()
        // Reported in the order of adapter.msgs, not in click order; the list is empty after the
        // last message is unselected.
        onSelected(adapter.msgs.filter { it.localId in adapter.selected })
    }

    private fun edit(msg: Msg) {
        // Only messages whose sender equals the current member are edited; long clicks on other
        // messages do nothing.
        if (msg.from == adapter.member) onEdit(msg)
    }

    /**
     * first throws NoSuchElementException when the id is not among the loaded messages.
     */
    private fun find(localId: Int) = adapter.msgs.first { it.localId == localId }

    override fun onMsgClick(localId: Int) = toggle(find(localId))

    override fun onMsgLongClick(localId: Int) = edit(find(localId))

    /** Opens the attachment's link; one without a link selects its message. */
    override fun onAttachClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach) =
        if (attach.defaultText().isNotEmpty()) bridge.links.openUrl(list.context, attach.defaultText()) else toggle(msg)

    /**
     * Long clicks on attachments and stories select, just as message clicks do.
     */
    override fun onAttachLongClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach) = toggle(msg)

    override fun onAttachUploadClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach) = onAttachClick(msg, nestedMsg, attach)

    override fun onMemberClick(member: Member) = bridge.getNavigator().openProfile(list.context, member.id)

    /** The sticker got its animation: it is stored with the message. */
    override fun onStickerUpdate(msg: Msg, sticker: Sticker) {
        // Stored on the cache scheduler, and the result is ignored.
        engine.submitSingle(MsgUpdateCmd(msg)).subscribeOn(VkExecutors.cacheScheduler()).subscribe({}, RxUtil.errorConsumer()).addTo(disposables)
    }

    /**
     * Opens the stories of the attachment's owner, tagged "im".
     */
    override fun onStoryClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory) =
        bridge.getStoriesBridge().openStories(list.context, list, attach.ownerId, "im")

    override fun onStoryLongClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory) = toggle(msg)

    override fun onStoryLoaderClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory) = onStoryClick(msg, nestedMsg, attach)
}
