package com.vtosters.lite.ui

import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.vk.api.base.ApiUtils
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.extensions.setVisible
import com.vtosters.lite.R

/**
 * The music screens' error view ([R.id.error_text] and a retry button [R.id.error_retry] inside it): the error's
 * message, or the one set for its code, and the retry button unless hidden for that code.
 */
class MusicErrorViewHelper private constructor(private val view: View, private val messages: SparseArray<Int>, private val retry: SparseBooleanArray) {

    private val text: TextView = view.findViewById(R.id.error_text)
    private val retryButton: View = view.findViewById(R.id.error_retry)

    fun getView() = view

    fun setOnRetryClickListener(listener: View.OnClickListener) = retryButton.setOnClickListener(listener)

    fun showError(error: VKApiExecutionException) {
        val message = messages.get(error.code)
        text.text = if (message != null) view.context.getString(message) else ApiUtils.getErrorMessage(view.context, error.cause ?: error)
        retryButton.setVisible(retry.get(error.code, true))
    }

    class Builder(private val view: View) {
        private val messages = SparseArray<Int>()
        private val retry = SparseBooleanArray()

        fun setMessage(code: Int, @StringRes message: Int) = apply { messages.put(code, message) }

        fun setRetryVisible(code: Int, visible: Boolean) = apply { retry.put(code, visible) }

        fun build() = MusicErrorViewHelper(view, messages, retry)
    }
}
