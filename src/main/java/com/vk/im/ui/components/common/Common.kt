package com.vk.im.ui.components.common

import androidx.annotation.StringRes
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.util.ToastUtils
import com.vk.im.ui.R
import java.io.IOException

/** What can be done with selected messages. */
enum class MsgAction {
    REPLY,
    FORWARD,
    COPY,
    DELETE,
    SPAM
}

/** What the messenger tells the user in a toast once something is done. */
enum class NotifyId(@StringRes val text: Int) {
    MSGS_COPIED(R.string.vkim_msgs_copied),
    MSGS_DELETED(R.string.vkim_msgs_deleted),
    MSGS_MARKED_AS_SPAM(R.string.vkim_msgs_marked_as_spam),
    CHAT_LINK_RESET(R.string.vkim_chat_link_reset)
}

fun NotifyId.showToast() = ToastUtils.showToast(text)

/** Tells the user what failed: the server's message, or that the server can't be reached. */
fun Throwable.showErrorToast() = when (this) {
    is VKApiExecutionException -> ToastUtils.showToast(message ?: "")
    is IOException -> ToastUtils.showToast(R.string.error_network)
    else -> ToastUtils.showToast(R.string.error_unknown)
}

/** What acts on a whole dialog from its screen (the header hands it on). */
interface DialogActionsUiDelegate
