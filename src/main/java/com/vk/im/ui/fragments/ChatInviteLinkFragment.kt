/*
 * Shows, copies, shares, renders as QR and resets a chat's invite link. onCreateView reads the
 * dialog id and asks the cache directly whether the dialog is a channel. It then starts load,
 * whose result is kept in link. The copy, share and QR handlers work from that field and return
 * early while it is still null. A reset goes through a confirmation popup and then loads again
 * with reset set.
 */
package com.vk.im.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.vk.core.fragments.FragmentImpl
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.ChatInviteLinkGetCmd
import com.vk.im.engine.commands.dialogs.DialogExtGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.chats.ChatInviteLink
import com.vk.im.ui.R
import com.vk.im.ui.components.chat_invite.make_link.ChatMakeLinkVc
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.utils.ClipboardUtils
import io.reactivex.disposables.CompositeDisposable

/** The invite link of the chat [ImDialogFragment.DIALOG_ID] (from its settings): copied, shared, as QR, reset. */
class ChatInviteLinkFragment : FragmentImpl(), ChatMakeLinkVc.ChatMakeLinkListener {
    private val engine = ImEngine.instance
    private val disposables = CompositeDisposable()
    private lateinit var vc: ChatMakeLinkVc
    private lateinit var popup: PopupVc
    private var dialogId = 0
    private var channel = false
    private var link: ChatInviteLink? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialogId = requireArguments().getInt(ImDialogFragment.DIALOG_ID)
        // submit returns the cached dialog directly rather than through runCmd; the flag answers
        // isChannelLink.
        channel = engine.submit(this, DialogExtGetCmd(dialogId, Source.CACHE)).dialog.isChannel
        popup = PopupVc(requireContext())
        vc = ChatMakeLinkVc(inflater, container ?: FrameLayout(requireContext()), this)
        load(false)
        return vc.rootView
    }

    private fun load(reset: Boolean) {
        vc.showProgress()
        // With reset true the command is asked for a new link. Errors go to vc.showError instead
        // of runCmd's default toast.
        engine.runCmd(ChatInviteLinkGetCmd(dialogId, reset), disposables, vc::showError) {
            link = it
            vc.showLink(it)
            // The reset notice appears only for a load started by a confirmed reset, not for the
            // first load.
            if (reset) vc.showNotify(NotifyId.CHAT_LINK_RESET)
        }
    }

    override fun isChannelLink() = channel

    override fun onCopyClick() {
        val link = link ?: return
        ClipboardUtils.copy(requireContext(), link.link)
        vc.showToast()
    }

    override fun onShareClick() {
        val link = link ?: return
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.link), null))
    }

    override fun onShareQrClick() {
        val matrix = QRCodeWriter().encode(link?.link ?: return, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        // Pixel i sits at column i % QR_SIZE and row i / QR_SIZE; for example, i = 257 is column
        // 1, row 1. Set matrix bits become black and the rest white.
        val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
        popup.chats().showQr(Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888))
    }

    override fun onInvalidateClick() {
        // The new link is only requested after the user confirms.
        popup.chats().showConfirm(R.string.vkim_chat_link_reset_confirm) { load(true) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending link loads so their callbacks do not reach a vc whose view is gone.
        disposables.clear()
        popup.updateAll()
        vc.dismissPopup()
    }

    private companion object {
        /**
         * Width and height of the QR bitmap, in pixels.
         */
        const val QR_SIZE = 256
    }
}
