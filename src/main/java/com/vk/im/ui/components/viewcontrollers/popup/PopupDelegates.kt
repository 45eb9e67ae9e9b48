/*
 * Shows popups through delegates that share one PopupScheduler, so at most one popup is up at a
 * time. Each delegate builds an alert dialog with VkAlertDialog.Builder and hands it to the
 * scheduler with itself as owner. The scheduler first closes whatever was shown, then keeps the
 * new dialog and its owner. A delegate's update() closes the shown popup only when that delegate
 * was the last to show one, so one area cannot close another area's popup. Close callbacks come
 * from the delegate's onDismiss field unless a call passes its own, as the link actions do.
 */
package com.vk.im.ui.components.viewcontrollers.popup

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.popup.create_msg.Item
import com.vk.im.ui.components.viewcontrollers.popup.create_msg.ItemViewHolder
import com.vk.im.ui.components.viewcontrollers.popup.dialogs_filter.DialogFilterViewHolder

/** Shows the popups of one [PopupVc] one at a time: a new popup closes the one shown. */
class PopupScheduler {
    /**
     * Who showed the last popup. It is kept after that popup closes, and dismiss compares it by
     * identity.
     */
    private var owner: Any? = null

    /** The popup shown, if any. */
    var shown: Dialog? = null
        /**
         * Only show and the close listener change it. Delegates may read it (DelegateMsg compares
         * it with its progress dialog) but cannot set it.
         */
        private set

    /** Shows [dialog]; [onDismiss] runs when it closes. */
    fun show(owner: Any, dialog: Dialog, onDismiss: () -> Unit = {}) {
        // Closing the previous popup first keeps a single popup up. The old popup's own close
        // listener still runs and calls the onDismiss it was given.
        shown?.dismiss()
        this.owner = owner
        shown = dialog
        dialog.setOnDismissListener {
            // The identity check keeps the close of an older popup from clearing [shown] once a
            // newer dialog has taken its place. This holds whether that close is heard before or
            // after the newer dialog is stored.
            if (shown === dialog) shown = null
            onDismiss()
        }
        dialog.show()
    }

    /** Closes the popup shown when [owner] showed it. */
    fun dismiss(owner: Any) {
        // Does nothing when another owner showed the latest popup or when nothing is shown. For
        // example, DelegateChats.update() leaves a popup of DelegateMsg up.
        if (this.owner === owner) shown?.dismiss()
    }
}

/** The popups of one area; [update] closes the one it shows, [onDismiss] hears each close. */
open class PopupDelegate(protected val context: Context, protected val scheduler: PopupScheduler) {
    /**
     * Show's default callback reads this field when the popup closes. So a listener set after a
     * popup is shown, as with DelegateChats.setDismissListener, still hears that close.
     */
    protected var onDismiss: () -> Unit = {}

    /**
     * Closes a popup only when this delegate showed the last one, through the scheduler's owner
     * check.
     */
    fun update() = scheduler.dismiss(this)

    protected fun builder() = VkAlertDialog.Builder(context)

    /**
     * The dialog is created here and registered with this delegate as owner. Callers that keep it,
     * such as DelegateMsg with its progress dialog, compare it later with scheduler.shown.
     */
    protected fun show(builder: AlertDialog.Builder, onDismiss: () -> Unit = { this.onDismiss() }): Dialog =
        builder.create().also { scheduler.show(this, it, onDismiss) }

    /**
     * The count picks the plural form and also fills the format argument. For example, count 3
     * gives the form for 3 with 3 written into it.
     */
    protected fun plural(@PluralsRes text: Int, count: Int): String = context.resources.getQuantityString(text, count, count)

    /** Asks for a confirmation: [onOk] runs when [ok] is pressed. */
    protected fun confirm(title: String, @StringRes ok: Int, onOk: () -> Unit) =
        show(builder().setTitle(title).setPositiveButton(ok) { _, _ -> onOk() }.setNegativeButton(R.string.vkim_cancel, null))

    /** A list of [count] items in a popup: [bind] fills each holder [create] makes. */
    protected fun <VH : RecyclerView.ViewHolder> showList(count: Int, create: (ViewGroup) -> VH, bind: (VH, Int) -> Unit) {
        // The item count is fixed when the popup is shown, and the adapter has no way to change it
        // afterwards.
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = object : RecyclerView.Adapter<VH>() {
            override fun getItemCount() = count

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = create(parent)

            override fun onBindViewHolder(holder: VH, position: Int) = bind(holder, position)
        }
        // The list is the dialog's only content: no title or buttons are set.
        show(builder().setView(list))
    }
}

class DelegateCommon(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    /**
     * Closes this delegate's popup, as update() does.
     */
    fun refresh() = update()
}

/**
 * Like the other delegates with empty bodies, it has only what PopupDelegate gives: update() and
 * the protected helpers.
 */
class DelegateAccount(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegateContacts(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegatePinnedMsg(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegateConversationBar(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

/** The popups of chats: confirmations, and a link's QR code. */
class DelegateChats(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    /**
     * Replaces the close callback for this delegate's popups. Popups already shown use the new one
     * too, since show reads the field when they close.
     */
    fun setDismissListener(listener: () -> Unit) {
        onDismiss = listener
    }

    /** Its item was chosen: the popup closes. */
    fun onMenuItemClicked() = update()

    fun showConfirm(@StringRes title: Int, onOk: () -> Unit) = confirm(context.getString(title), R.string.vkim_ok, onOk)

    /**
     * The QR bitmap fills a plain ImageView that is the dialog's whole content.
     */
    fun showQr(qr: Bitmap) = show(builder().setView(ImageView(context).apply { setImageBitmap(qr) }))
}

/** The actions on a link of a message's text: [open] it (or its like), [copy] it; [dismiss] runs when the popup closes. */
class DelegateSpans(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    fun url(url: String, open: (String) -> Unit, copy: (String) -> Unit, dismiss: () -> Unit) =
        actions(url, dismiss, R.string.vkim_link_open to open, R.string.vkim_action_copy to copy)

    fun email(email: String, open: (String) -> Unit, copy: (String) -> Unit, dismiss: () -> Unit) =
        actions(email, dismiss, R.string.vkim_email_write to open, R.string.vkim_action_copy to copy)

    fun hashtag(hashtag: String, search: (String) -> Unit, copy: (String) -> Unit, dismiss: () -> Unit) =
        actions(hashtag, dismiss, R.string.vkim_hashtag_search to search, R.string.vkim_action_copy to copy)

    fun phone(phone: String, dial: (String) -> Unit, copy: (String) -> Unit, dismiss: () -> Unit) =
        actions(phone, dismiss, R.string.vkim_phone_dial to dial, R.string.vkim_action_copy to copy)

    fun numbers(numbers: String, copy: (String) -> Unit, dismiss: () -> Unit) = actions(numbers, dismiss, R.string.vkim_action_copy to copy)

    /**
     * Labels are built in the order of [actions], so the index [which] that the dialog reports
     * picks the same pair. For url, 0 opens and 1 copies. The [dismiss] passed here takes the
     * place of the delegate's onDismiss field for this popup.
     */
    private fun actions(text: String, dismiss: () -> Unit, vararg actions: Pair<Int, (String) -> Unit>) = show(builder().setTitle(text)
        .setItems(actions.map { context.getString(it.first) }.toTypedArray()) { _, which -> actions[which].second(text) }, dismiss)
}

class DelegateShare(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegateAttaches(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegateSearches(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

class DelegateDebug(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler)

/** The dialogs list's popups: its filter and what to create. */
class DelegateDialogs(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    fun showFilters(selected: DialogsFilter, listener: (DialogsFilter) -> Unit) {
        // Only these two filters are offered, and the one equal to [selected] is bound as chosen.
        val filters = listOf(DialogsFilter.ALL, DialogsFilter.UNREAD)
        // On a pick, the popup is closed before [listener] runs. So a popup the listener then
        // shows from this delegate is not closed by that update().
        showList(filters.size, DialogFilterViewHolder.Companion::create) { holder, i ->
            holder.bind(filters[i], filters[i] == selected) { update(); listener(it) }
        }
    }

    fun showCreateMsg(listener: (Item) -> Unit) {
        val items = Item.values()
        // Holders are inflated without attaching to the parent, since RecyclerView adds them
        // itself. The create items reuse the filter item layout.
        showList(items.size, { CreateItemViewHolder(LayoutInflater.from(context).inflate(R.layout.vkim_dialogs_toolbar_filters_item, it, false)) }) { holder, i ->
            holder.bind(items[i]) { update(); listener(it) }
        }
    }

    private class CreateItemViewHolder(view: View) : ItemViewHolder<Item>(view) {
        override fun bind(item: Item, listener: (Item) -> Unit) {
            super.bind(item, listener)
            itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            itemView.findViewById<TextView>(R.id.label).setText(item.title)
            // Create items have no chosen state, so the selection mark of the shared layout is
            // hidden.
            itemView.findViewById<View>(R.id.selection).visibility = View.GONE
        }
    }
}

/** Confirmations and progress of deleting messages and marking them as spam. */
class DelegateMsg(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    /**
     * The progress popup last shown. It is kept so hideDialogs and hideProgressDialogs can tell it
     * from a confirmation by identity with scheduler.shown.
     */
    private var progress: Dialog? = null

    /** [onSubmit] gets whether to delete for every member too, which is offered when [canDeleteForAll]. */
    fun showDeleteSubmit(count: Int, canDeleteForAll: Boolean, canDeleteForOthers: Boolean, onSubmit: (Boolean) -> Unit) {
        // The check box changes it and Delete reads it, so the choice at the moment of the press
        // is sent. It stays false when no check box is offered.
        var forAll = false
        val builder = builder().setTitle(plural(R.plurals.vkim_msgs_delete_title, count))
            .setPositiveButton(R.string.vkim_delete) { _, _ -> onSubmit(forAll) }.setNegativeButton(R.string.vkim_cancel, null)
        if (canDeleteForAll) {
            // The one check box is labelled for others or for all according to
            // [canDeleteForOthers]; either way it sets [forAll].
            val label = context.getString(if (canDeleteForOthers) R.string.vkim_delete_for_others else R.string.vkim_delete_for_all)
            builder.setMultiChoiceItems(arrayOf(label), booleanArrayOf(false)) { _, _, checked -> forAll = checked }
        }
        show(builder)
    }

    fun showMarkAsSpamSubmit(count: Int, onSubmit: () -> Unit) = confirm(plural(R.plurals.vkim_msgs_spam_title, count), R.string.vkim_spam, onSubmit)

    fun showDeleteProgress(onCancel: () -> Unit) = showProgress(R.string.vkim_msgs_deleting, onCancel)

    fun showMarkAsSpamProgress(onCancel: () -> Unit) = showProgress(R.string.vkim_msgs_marking_as_spam, onCancel)

    private fun showProgress(@StringRes text: Int, onCancel: () -> Unit) {
        // The dialog is not cancelable, so back and outside touches do not close it. The Cancel
        // button closes it and calls [onCancel]. Showing it closes any confirmation still up.
        progress = show(builder().setMessage(text).setCancelable(false).setNegativeButton(R.string.vkim_cancel) { _, _ -> onCancel() })
    }

    /** Closes the confirmations (not the progress). */
    fun hideDialogs() {
        // When nothing is shown and no progress is kept, both are null and nothing happens. A
        // popup shown by another delegate is left alone by update().
        if (scheduler.shown !== progress) update()
    }

    fun hideProgressDialogs() {
        // The reference is dropped even when the progress was already closed or another popup
        // replaced it.
        if (scheduler.shown === progress) update()
        progress = null
    }
}

/** The confirmation of rejecting a message request. */
class DelegateMsgRequests(context: Context, scheduler: PopupScheduler) : PopupDelegate(context, scheduler) {
    /**
     * The reject action runs only from the positive button; cancel just closes the popup.
     */
    fun confirmReject(onReject: () -> Unit) =
        confirm(context.getString(R.string.vkim_msg_request_reject_title), R.string.vkim_msg_request_reject, onReject)
}
