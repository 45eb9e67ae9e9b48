/*
 * Routes a long press on a span in message text to an action that depends on the span's type. A
 * mention opens the member's profile through the bridge's users part right away. URL, email,
 * hashtag, phone and number spans instead show a popup menu from a lazily created PopupVc, whose
 * choices call back into the bridge's links or search parts or copy the text to the clipboard.
 * Each menu gets release as its last callback, which drops the cached popup. That cached popup is
 * shared state, so calls are expected on the UI thread.
 */
package com.vk.im.ui.views.span

import android.app.Activity
import android.content.Context
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.UiThread
import com.vk.core.util.toast
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImLinksBridge
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.formatters.linkparser.spans.EmailSpan
import com.vk.im.ui.formatters.linkparser.spans.HashtagSpan
import com.vk.im.ui.formatters.linkparser.spans.MentionSpan
import com.vk.im.ui.formatters.linkparser.spans.NumbersSpan
import com.vk.im.ui.formatters.linkparser.spans.PhoneSpan
import com.vk.im.ui.formatters.linkparser.spans.UrlSpan
import com.vk.im.ui.utils.ClipboardUtils

@UiThread
class ImBridgeOnSpanLongPressListener(
    private val dialog: DialogExt,
    private val bridge: ImLinksBridge,
    private val activity: Activity
) : OnSpanLongPressListener {

    /**
     * Null until the first menu is shown, and null again after release.
     */
    private var popupVc: PopupVc? = null

    /**
     * Returns the cached popup, or builds one with the given context and stores it. A second press
     * before release reuses the same instance, which keeps the context it was first built with.
     */
    private fun getPopupVc(context: Context) = popupVc
            ?: PopupVc(context).also { popupVc = it }

    /**
     * Spans of any other type are ignored. Mentions pass the member id, while every other span
     * passes its text to the menu.
     */
    override fun onSpanLongPress(view: View, span: ClickableSpan) {
        if (span is MentionSpan) {
            bridge.users.open(activity, span.member.id)
        } else if (span is UrlSpan) {
            openUrlActions(activity, span.text)
        } else if (span is EmailSpan) {
            openEmailActions(activity, span.text)
        } else if (span is HashtagSpan) {
            openHashtagActions(activity, span.text)
        } else if (span is PhoneSpan) {
            openPhoneActions(activity, span.text)
        } else if (span is NumbersSpan) {
            // Number spans get only a copy action and no dial action, unlike phone spans.
            openNumbersActions(activity, span.text)
        }
    }

    private fun dialPhone(context: Context, phone: String) {
        bridge.links.dial(context, phone)
    }

    private fun openEmailActions(context: Context, email: String) {
        getPopupVc(context).spans().email(
            email,
            { openEmail(context, it) },
            { copyToClipboard(context, it) },
            ::release
        )
    }

    private fun searchHashtag(context: Context, hashtag: String) {
        // The dialog given to the constructor is passed along with the tag.
        bridge.search.searchHashtag(context, dialog, hashtag)
    }

    private fun openEmail(context: Context, email: String) {
        bridge.links.openEmail(context, email)
    }

    private fun openHashtagActions(context: Context, hashtag: String) {
        getPopupVc(context).spans().hashtag(
            hashtag,
            { searchHashtag(context, it) },
            { copyToClipboard(context, it) },
            ::release
        )
    }

    private fun openNumbersActions(context: Context, phone: String) {
        getPopupVc(context).spans().numbers(
            phone,
            { copyToClipboard(context, it) },
            ::release
        )
    }

    private fun openPhoneActions(context: Context, phone: String) {
        getPopupVc(context).spans().phone(
            phone,
            { dialPhone(context, it) },
            { copyToClipboard(context, it) },
            ::release
        )
    }

    private fun openUrl(context: Context, url: String) {
        bridge.links.openUrl(context, url)
    }

    private fun openUrlActions(context: Context, url: String) {
        getPopupVc(context).spans().url(
            url,
            { openUrl(context, it) },
            { copyToClipboard(context, it) },
            ::release
        )
    }

    // Closes the current popup; the next long press creates a fresh one.
    fun release() {
        // If no popup exists, this call is skipped, so release is harmless when called twice.
        popupVc?.updateAll()
        popupVc = null
    }

    fun copyToClipboard(context: Context, text: String) {
        ClipboardUtils.copy(context, text)
        // The toast confirms the copy and uses the same context as the clipboard call.
        context.toast(R.string.vkim_copy_to_clipboard_done)
    }
}
