package com.vk.newsfeed.posting.copyright

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.vk.api.wall.CheckCopyrightRequest
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.extensions.wrapProgress
import com.vk.core.util.ToastUtils
import io.reactivex.disposables.CompositeDisposable

class CopyrightPostingController(
    private val listener: CopyrightLinkListener?
) {

    /**
     * Collects every check subscription so dispose() can cancel those still running; RxJava
     * disposes anything added after that at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stays null until the dialog initializer runs, so setInputEnabled and the text watcher do
     * nothing before showDialog.
     */
    private var positiveButton: TextView? = null
    private var dialog: AlertDialog? = null

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        // Runs on each edit, so clearing the field disables the button and typing any character
        // enables it; a null sequence counts as empty.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val button = positiveButton
            if (button != null) {
                val text = s?.toString() ?: ""
                button.isEnabled = isValidLink(text)
            }
        }

        override fun afterTextChanged(s: Editable?) { }
    }

    fun hideDialog() {
        dialog?.hide()
    }

    /**
     * A null or empty presetLink picks the new-link title and button strings; otherwise the edit
     * variants are used and the field is pre-filled. For example, with "abc" the button starts
     * enabled and the cursor is placed after position 3.
     */
    fun showDialog(context: Context, presetLink: String? = null) {
        val isNewLink = presetLink.isNullOrEmpty()
        @StringRes val titleRes = if (isNewLink) 2131888988 else 2131888990
        @StringRes val buttonRes = if (isNewLink) 2131886227 else 2131888991
        val builder = VkAlertDialog.Builder(context).withInput()
        builder.setTitle(titleRes)
        builder.setHint(2131888989)
        builder.setInitializer { editText: EditText, button: TextView ->
            button.isEnabled = isValidLink(presetLink ?: "")

            positiveButton = button
            editText.addTextChangedListener(textWatcher)
            editText.setMinLines(1)

            // Put the cursor after the preset link
            if (presetLink.isNullOrEmpty().not()) {
                editText.setSelection(presetLink!!.length)
            }
        }
        builder.setText(presetLink.orEmpty())
        // The dialog is not dismissed by the click itself; only the success callback in
        // checkCopyright dismisses it.
        builder.setPositiveButton(buttonRes, positiveClickListener, false)
        dialog = builder.show()
    }

    /**
     * Overrides the button state directly, ignoring isValidLink, until the next edit re-evaluates
     * it.
     */
    fun setInputEnabled(enable: Boolean) {
        positiveButton?.isEnabled = enable
    }

    fun dispose() {
        disposables.dispose()
    }

    private val positiveClickListener: (DialogInterface, CharSequence) -> Unit = { _: DialogInterface, s: CharSequence ->
        val link = s.toString()
        checkCopyright(link)
    }

    // region API Requests

    private fun checkCopyright(link: String) {
        val request = CheckCopyrightRequest(link)
        val observable = request.toUiObservable()
        // Without a stored button there is no Context, so the request is never subscribed and
        // nothing happens.
        val context = positiveButton?.context ?: return

        val disposable = observable.wrapProgress(context)
            .subscribe({ valid ->
                listener?.onLinkChosen(link)
                dialog?.dismiss()
            }, { error ->
                if (error is VKApiExecutionException) {
                    val code = error.code
                    // Only codes 3101 and 3102 have their own string resources; any other code
                    // falls back to the exception's message. Errors that are not
                    // VKApiExecutionException show no toast.
                    val errorMsgId = when (code) {
                        3101 -> 2131888995
                        3102 -> 2131888996
                        else -> -1
                    }

                    val errorMessage: String? = if (errorMsgId != -1) {
                        positiveButton?.context?.getString(errorMsgId)
                    } else {
                        error.message
                    }

                    ToastUtils.showToast(errorMessage)

                    // Second toast: it reads the same texts as the first (the exception message
                    // for unknown codes), so it is shown only when the first had no text
                    val finalErrorMessage: String? = if (errorMsgId != -1) {
                        positiveButton?.context?.getString(errorMsgId)
                    } else {
                        error.message
                    }
                    if (errorMessage.isNullOrEmpty()) ToastUtils.showToast(finalErrorMessage)
                }
            })
        disposables.add(disposable)
    }

    // endregion

    companion object {

        /**
         * Accepts any non-empty text, so "a" passes and "" fails; the link format is left for the
         * server check.
         */
        fun isValidLink(str: String) = str.isNotEmpty()
    }

    /**
     * Called only after the server check succeeds, with the text exactly as typed.
     */
    interface CopyrightLinkListener {
        fun onLinkChosen(link: String)
    }
}
