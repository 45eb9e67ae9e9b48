package com.vk.core.dialogs.snackbar

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.vk.core.util.toActivity

/** A short message at the bottom of the screen of a context's activity. */
object VkSnackbar {
    class Builder(private val context: Context) {
        private var text = 0

        fun setText(@StringRes text: Int) = apply { this.text = text }

        fun show() = context.toActivity()?.let { Snackbar.make(it.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show() }
    }
}
