/*
 * Each setter stores its value and redraws through bind. bind does nothing until createView makes
 * the view controller, and createView then binds once with whatever was stored. The view
 * controller reports choices to the inner VcCallback, which either passes them to the component's
 * callback or starts a deletion through the engine. Only the latest deletion is tracked in
 * running, and cancel or destroy disposes it so its result never arrives.
 */
package com.vk.im.ui.components.dialog_header.actions

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.appcompat.widget.Toolbar
import com.vk.core.concurrent.VkExecutors
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.profilesOf
import com.vk.im.engine.commands.messages.MsgDeleteCmd
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.viewcontrollers.dialog_header.actions.DialogHeaderActionsVc
import com.vk.im.ui.components.viewcontrollers.dialog_header.actions.DialogHeaderActionsVcCallback
import com.vk.im.ui.formatters.MsgToTextFormatter
import com.vk.im.ui.themes.DialogThemeBinder
import com.vk.im.ui.utils.ClipboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The header while messages are selected: their count and what can be done with them. Reply, forward and copy
 * are done at once; delete (for every member too, when all are one's own) and spam are confirmed first, then done
 * by the engine with their progress shown.
 */
class DialogHeaderActionsComponent(
    private val context: Context,
    private val engine: ImEngine,
    private val themeBinder: DialogThemeBinder
) {
    private var callback: DialogHeaderActionsComponentCallback? = null
    private var dialogId = 0
    private var msgs: List<Msg> = emptyList()
    private var enabled = true
    private var loading = false
    private var visible = true
    private var vc: DialogHeaderActionsVc? = null
    /**
     * The engine request of the last delete or spam action; disposing it drops its result.
     */
    private var running: Disposable? = null

    fun setCallback(callback: DialogHeaderActionsComponentCallback?) {
        this.callback = callback
    }

    fun setDialogId(dialogId: Int?) {
        // A null id is stored as 0.
        this.dialogId = dialogId ?: 0
        bind()
    }

    fun setSelectedMsgs(msgs: List<Msg>) {
        // Copies the list, so later changes to the caller's list do not alter the selection.
        this.msgs = msgs.toList()
        bind()
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        bind()
    }

    /** While loading, no action can be chosen; not visible, none is shown. */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        bind()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        bind()
    }

    fun createView(root: ViewGroup, stub: ViewStub): View {
        val vc = DialogHeaderActionsVc(root, stub, themeBinder)
        vc.setCallback(VcCallback())
        this.vc = vc
        bind()
        return vc.view
    }

    fun destroyView() {
        vc?.setCallback(null)
        vc?.release()
        vc = null
    }

    fun onConfigurationChanged(newConfig: Configuration) = bind()

    fun destroy() {
        destroyView()
        running?.dispose()
    }

    private fun bind() {
        val vc = vc ?: return
        // own is true when every selected message is from the signed-in member, and also when the
        // selection is empty.
        val own = msgs.all { it.from == engine.getConfig().getMember() }
        // REPLY is offered only for exactly one message, SPAM only when none of the messages is
        // one's own. For example, three messages with one of one's own give FORWARD, COPY and
        // DELETE with own false. A single message from someone else gives all five actions.
        val actions = listOfNotNull(MsgAction.REPLY.takeIf { msgs.size == 1 }, MsgAction.FORWARD, MsgAction.COPY,
            MsgAction.DELETE, MsgAction.SPAM.takeIf { msgs.none { it.from == engine.getConfig().getMember() } })
        // The last argument is whether dialogId exceeds Dialog.CHAT_ID_OFFSET.
        vc.setData(msgs, actions, own, dialogId > Dialog.CHAT_ID_OFFSET)
        val menu = vc.view.findViewById<Toolbar>(R.id.toolbar).menu
        // Items are disabled while the component is disabled or loading. This loop only ever hides
        // items; when visible is true, each item's visibility is left unchanged.
        for (i in 0 until menu.size()) {
            menu.getItem(i).isEnabled = enabled && !loading
            if (!visible) menu.getItem(i).isVisible = false
        }
    }

    /**
     * Shows the matching progress, runs MsgDeleteCmd on the network scheduler and handles the
     * result on the main thread. Success hides the progress, shows the done toast and closes the
     * actions. Failure hides the progress and shows the error, leaving the selection open. The
     * handlers read this.vc again because the view may have been destroyed in the meantime.
     */
    private fun delete(forAll: Boolean, spam: Boolean) {
        val vc = vc ?: return
        if (spam) vc.showSpamProgress() else vc.showDeleteProgress()
        running = engine.submitSingle(MsgDeleteCmd(dialogId, msgs, forAll, spam))
            .subscribeOn(VkExecutors.networkScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this.vc?.hideProgressDialogs()
                this.vc?.showNotification(if (spam) NotifyId.MSGS_MARKED_AS_SPAM else NotifyId.MSGS_DELETED)
                callback?.onActionsClosed()
            }, {
                this.vc?.hideProgressDialogs()
                this.vc?.showError(it)
            })
    }

    private fun cancel() {
        // The request is disposed first, so a late result cannot show a toast or close the actions
        // after the cancellation.
        running?.dispose()
        vc?.hideProgressDialogs()
        callback?.onActionsCancelled()
    }

    private inner class VcCallback : DialogHeaderActionsVcCallback {
        override fun onClose() {
            callback?.onActionsClosed()
        }

        override fun onReply() {
            // single() needs exactly one message, which bind ensures by offering REPLY only then.
            callback?.onMsgSelected(msgs.single())
            callback?.onActionsClosed()
        }

        override fun onForward() {
            callback?.onMsgsForwarded(msgs)
            callback?.onActionsClosed()
        }

        /** The messages as text, with their senders, dates, forwards and attachments, go to the clipboard. */
        override fun onCopy() {
            val member = engine.getConfig().getMember()
            val text = MsgToTextFormatter(context).formatMessages(msgs, ProfilesInfo(profilesOf(engine, emptyList(), msgs)), member)
            ClipboardUtils.copy(context, text)
            vc?.showNotification(NotifyId.MSGS_COPIED)
            callback?.onActionsClosed()
        }

        override fun onDeleteConfirmed(forAll: Boolean) = delete(forAll, false)

        override fun onMarkAsSpamConfirmed() = delete(false, true)

        override fun onDeleteProgressCancel() = cancel()

        override fun onMarkAsSpamProgressCancel() = cancel()
    }
}

interface DialogHeaderActionsComponentCallback {
    fun onMsgSelected(msg: Msg)

    fun onMsgsForwarded(msgs: List<Msg>)

    fun onActionsCancelled()

    fun onActionsClosed()
}
