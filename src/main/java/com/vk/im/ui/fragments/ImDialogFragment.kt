/*
 * Builds the dialog screen from the dialog with id DIALOG_ID, read from the engine's cache, and
 * wires the header, banners, message request bar, message list and input bar around it. The list
 * reports selections and edits back through function references. The header calls back through
 * DialogHeaderCallback. The fragment holds the reply, edit and forwarded-message state that the
 * input bar reads when it sends. bindDialog pushes the dialog into the parts at creation, and
 * again whenever the header reports a changed dialog; lifecycle calls are passed on to the parts.
 */
package com.vk.im.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import com.vk.core.concurrent.VkExecutors
import com.vk.core.fragments.FragmentImpl
import com.vk.extensions.hide
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.commands.dialogs.DialogMsgRequestChangeCmd
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogMembersListExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.audio_msg_player.AudioMsgPlayerComponent
import com.vk.im.ui.components.common.showErrorToast
import com.vk.im.ui.components.dialog_bar.DialogBarComponent
import com.vk.im.ui.components.dialog_business_notify.DialogBusinessNotifyComponent
import com.vk.im.ui.components.dialog_business_notify.DialogBusinessNotifyComponentCallback
import com.vk.im.ui.components.dialog_header.DialogHeaderCallback
import com.vk.im.ui.components.dialog_header.DialogHeaderController
import com.vk.im.ui.components.dialog_pinned_msg.DialogPinnedMsgComponent
import com.vk.im.ui.components.msg_send.MsgRequestVc
import com.vk.im.ui.components.viewcontrollers.dialog_extra_controllers.banner.BannerControllerDelegate
import com.vk.im.ui.components.viewcontrollers.dialog_extra_controllers.banner.BannerVc
import com.vk.im.ui.formatters.MsgToTextFormatter
import com.vk.im.ui.themes.DialogThemeBinder
import com.vk.navigation.ActivityLauncher
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The dialog screen of the dialog [DIALOG_ID]: its header, the banners over its messages (pinned message, bar,
 * business note, voice message player), the message request bar, and the places of the message list
 * (R.id.msg_list_container, which reports selected messages to [onMsgsSelected] and edits to [startEdit]) and of the
 * input bar (R.id.input_container, which finds the forwarded messages to send in [forwardMsgIds]).
 */
class ImDialogFragment : FragmentImpl(), DialogHeaderCallback, BannerControllerDelegate, MsgRequestVc.Listener {
    private val engine = ImEngine.instance
    private val bridge = ImBridge.instance

    /**
     * Assigned first in onCreateView because the parts read it while they are built: InputBarVc
     * takes the dialog id in its initializer. onDialogChanged replaces it.
     */
    lateinit var dialog: DialogExt
        private set
    lateinit var header: DialogHeaderController
        private set
    lateinit var bannerVc: BannerVc
        private set
    lateinit var businessNotify: DialogBusinessNotifyComponent
        private set
    lateinit var msgRequestVc: MsgRequestVc
        private set
    private lateinit var msgList: MsgListVc
    lateinit var inputBar: InputBarVc
        private set
    /**
     * Built with the fragment rather than with its view; BannerVc shows them.
     */
    private val pinned = DialogPinnedMsgComponent()
    private val bar = DialogBarComponent()
    val player = AudioMsgPlayerComponent()

    /** The local ids of the messages forwarded to this dialog, for the input bar to send. */
    val forwardMsgIds: IntArray? get() = arguments?.getIntArray(FWD_MSG_IDS)

    /** The message the input bar replies to, and the one it edits. */
    var replyMsg: Msg? = null
        /**
         * Set only by onMsgSelected and cleared only by onMsgSent.
         */
        private set
    var editMsg: Msg? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the fragment has no arguments, and getInt gives 0 when the
        // key is missing.
        dialog = engine.submit(this, DialogExtGetCmd(requireArguments().getInt(DIALOG_ID), Source.CACHE))
        val view = inflater.inflate(R.layout.vkim_dialog, container, false)
        header = DialogHeaderController(engine, bridge, bridge.getStoriesBridge(), ActivityLauncher { requireActivity() },
            DialogThemeBinder(), dialog, this)
        header.attachView(view.findViewById(R.id.dialog_header), savedInstanceState)
        businessNotify = DialogBusinessNotifyComponent(requireContext(), engine, bridge)
        // bannerVc is read only when the callback runs, and it is assigned a few lines below.
        businessNotify.setCallback(object : DialogBusinessNotifyComponentCallback {
            override fun onVisibilityChanged(visible: Boolean) = bannerVc.showBusinessNotify(visible)
        })
        bannerVc = BannerVc(pinned, bar, businessNotify, player, inflater, null, view.findViewById(R.id.banner_stub), savedInstanceState)
        bannerVc.setDelegate(this)
        msgRequestVc = MsgRequestVc(view, this)
        msgList = MsgListVc(view.findViewById(R.id.msg_list_container), engine, dialog, ::onMsgsSelected, ::startEdit)
        inputBar = InputBarVc(this, view.findViewById(R.id.input_container))
        // Runs only after header, bannerVc, msgRequestVc and msgList are assigned; any of them
        // still unset would throw UninitializedPropertyAccessException.
        bindDialog()
        // The business note gets the dialog only here; onDialogChanged does not pass a new dialog
        // on to it.
        businessNotify.onDialogExt(dialog)
        // The header gets the back press first, and the activity is finished only when the header
        // returns false. The callback is bound to viewLifecycleOwner, so it goes away with the
        // view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!header.onBackPressed()) requireActivity().finish()
            }
        })
        return view
    }

    private fun bindDialog() {
        val d = dialog.dialog
        // Passes the member list together with its count.
        header.setMembers(d.members, d.members.size)
        msgList.setDialog(dialog)
        val formatter = MsgToTextFormatter(requireContext())
        // Formatted with the dialog's profiles and the current member; the text is null when
        // nothing is pinned.
        pinned.text = d.pinnedMsg?.let { formatter.formatMessage(it, ProfilesInfo(dialog.profiles), engine.getConfig().getMember()) }
        // The banners overlap: the pinned message shows while there is no bar.
        bannerVc.showPinned(d.pinnedMsg != null && d.bar == null)
        bar.text = d.bar
        bannerVc.showBar(d.bar != null)
        // PENDING inflates and shows the request bar. Any other status hides it only if it was
        // inflated before, so a dialog that was never pending never inflates it. For example, a
        // dialog that was PENDING and is then rebound through onDialogChanged with another status
        // gets its bar hidden.
        when {
            d.msgRequestStatus == MsgRequestStatus.PENDING -> msgRequestVc.inflateAndShow()
            msgRequestVc.isInflated -> msgRequestVc.container.hide()
        }
    }

    /** The selected messages (none: the selection was cleared). */
    fun onMsgsSelected(msgs: List<Msg>) = header.updateMessages(msgs)

    /**
     * editMsg is set before the header enters edit mode. A message that is not WithUserContent
     * enters edit mode with the field left as it is.
     */
    fun startEdit(msg: Msg) {
        editMsg = msg
        header.showEdit()
        (msg as? WithUserContent)?.let { inputBar.edit.setText(it.body) }
    }

    /** The input bar sent a message: the reply, the forwarded messages and the edit are done. */
    fun onMsgSent() {
        // Called by the input bar before its command runs, so a later send starts with no reply,
        // no forwards and no edit.
        replyMsg = null
        // Removing the key makes forwardMsgIds null, so the forwarded messages go out once only.
        arguments?.remove(FWD_MSG_IDS)
        // editMsg itself is cleared in onEditModeExit.
        if (editMsg != null) header.exitEditMode()
    }

    override fun onStatus(status: MsgRequestStatus) {
        // Sent on the network scheduler and observed on the main thread. Success does nothing
        // here; a failure shows a toast.
        engine.submitSingle(DialogMsgRequestChangeCmd(dialog.dialog.id, status)).subscribeOn(VkExecutors.networkScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { it.showErrorToast() })
    }

    /**
     * The list's top padding follows the banner height.
     */
    override fun onBannerHeightChanged(height: Int) = msgList.setTopPadding(height)

    /**
     * bindDialog also reloads the list through msgList.setDialog.
     */
    override fun onDialogChanged(dialog: DialogExt) {
        this.dialog = dialog
        bindDialog()
    }

    /**
     * The list's clearSelection does not call onMsgsSelected back.
     */
    override fun onSelectionCleared() = msgList.clearSelection()

    override fun onEditModeExit() {
        editMsg = null
    }

    override fun onMsgSelected(msg: Msg) {
        // The message the header reports as selected becomes the reply target for the next send.
        replyMsg = msg
    }

    /** The header shows the members itself. */
    override fun onMembersChanged(members: DialogMembersListExt) {}

    override fun onMembersClicked() = bridge.getNavigator().openDialogActions(requireContext(), dialog)

    override fun onStart() {
        super.onStart()
        inputBar.onStart()
    }

    override fun onResume() {
        super.onResume()
        bannerVc.resume()
        inputBar.onResume()
    }

    override fun onPause() {
        super.onPause()
        bannerVc.pause()
        header.onPause()
        inputBar.onPause()
    }

    override fun onStop() {
        super.onStop()
        inputBar.onStop()
    }

    /**
     * Parts tied to the view are released here. The header is only detached here and is released
     * in onDestroy, with the fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        msgRequestVc.hidePopup()
        bannerVc.clearViews()
        msgList.release()
        inputBar.release()
        header.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()
        header.release()
    }

    companion object {
        /**
         * Argument keys; FWD_MSG_IDS is removed after the first send.
         */
        const val DIALOG_ID = "dialog_id"
        const val FWD_MSG_IDS = "fwd_msg_ids"
    }
}
