/*
 * Shows the invite link for a chat or channel in an inflated layout, forwards every button tap to
 * a ChatMakeLinkListener, and lets its owner decide which state is shown. At construction the
 * listener decides whether the invalidate button is visible and which hint appears. After that the
 * owner switches between showProgress and showLink, which swap the visibility of the link text and
 * the progress view. A PopupVc built from the parent's context is kept for the popup calls.
 */
package com.vk.im.ui.components.chat_invite.make_link

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.UiThread
import com.vk.core.extensions.setOnClick
import com.vk.core.util.showToast
import com.vk.im.engine.models.chats.ChatInviteLink
import com.vk.im.ui.R
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.common.NotifyIdUtils
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc

/**
 * Every method touches views directly, so the class is meant to be driven on the UI thread.
 */
@UiThread
class ChatMakeLinkVc(
    inflater: LayoutInflater,
    parent: ViewGroup,
    val listener: ChatMakeLinkListener
) {

    /**
     * Non-null asserted, so a parent without a context throws during construction.
     */
    private val context = parent.context!!

    /**
     * Inflated without attaching (false), so the caller has to add rootView to a parent itself.
     */
    val rootView: View = inflater.inflate(R.layout.vkim_chat_make_link, parent, false)!!
    private val progressView: View = rootView.findViewById(R.id.vkim_progress)
    private val linkText: TextView = rootView.findViewById(R.id.vkim_chat_link)
    private val invalidateBtn: View = rootView.findViewById(R.id.vkim_link_invalidate)
    private val copyBtn: View = rootView.findViewById(R.id.vkim_copy)
    private val shareBtn: View = rootView.findViewById(R.id.vkim_share)
    private val shareQRBtn: View = rootView.findViewById(R.id.vkim_share_qr)
    private val hintText: TextView = rootView.findViewById(R.id.vkim_link_hint)
    private val popup = PopupVc(context)

    init {
        val isChannelLink = listener.isChannelLink()

        // Tapping the link text triggers the same copy callback as the copy button.
        linkText.setOnClickListener { listener.onCopyClick() }
        invalidateBtn.setOnClick { listener.onInvalidateClick() }
        copyBtn.setOnClick { listener.onCopyClick() }
        shareBtn.setOnClick { listener.onShareClick() }
        shareQRBtn.setOnClick { listener.onShareQrClick() }
        // The listener is queried here and again on each showLink, so a changed answer takes
        // effect when a new link arrives.
        updateInvalidateState(isChannelLink)
    }

    // Channel links cannot be invalidated, so the button is hidden and a channel hint is shown.
    private fun updateInvalidateState(isChannelLink: Boolean) {
        if (isChannelLink) {
            invalidateBtn.visibility = View.GONE
            hintText.setText(R.string.vkim_channel_link_hint)
        } else {
            invalidateBtn.visibility = View.VISIBLE
            hintText.setText(R.string.vkim_chat_make_link_hint)
        }
    }

    fun dismissPopup() {
        popup.updateAll()
    }

    fun showLink(link: ChatInviteLink) {
        linkText.visibility = View.VISIBLE
        // INVISIBLE keeps the progress view's space in the layout, unlike GONE.
        progressView.visibility = View.INVISIBLE
        linkText.text = link.link
        popup.chats().onMenuItemClicked()

        val isChannelLink = listener.isChannelLink()
        updateInvalidateState(isChannelLink)
    }

    fun showNotify(id: NotifyId) {
        NotifyIdUtils.showNotifyId(id)
    }

    fun showError(e: Throwable) {
        showProgress()
        NotifyIdUtils.showError(e)
    }

    fun setPopupDismissListener(listener: () -> Unit) {
        popup.chats().setDismissListener(listener)
    }

    fun showToast() {
        context.showToast(R.string.vkim_chat_make_link)
    }

    /**
     * Reverses showLink's visibility swap; showError also calls this before reporting the
     * throwable.
     */
    fun showProgress() {
        linkText.visibility = View.INVISIBLE
        progressView.visibility = View.VISIBLE
    }

    /**
     * isChannelLink is polled rather than pushed: the view reads it at construction and on each
     * showLink.
     */
    interface ChatMakeLinkListener {
        fun onInvalidateClick()
        fun onShareClick()
        fun onCopyClick()
        fun onShareQrClick()
        fun isChannelLink(): Boolean
    }
}
