/*
 * Copies plain text to the system clipboard.
 */
package com.vk.im.ui.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * The clip has a null label and replaces the current primary clip.
 */
object ClipboardUtils {
    /** Puts [text] on the clipboard. */
    fun copy(context: Context, text: String) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
}
