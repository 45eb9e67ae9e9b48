package com.vk.core.dialogs.alert

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** The app's alert dialogs. */
object VkAlertDialog {

    /** An AlertDialog builder that also takes a listener for the dialog's showing. */
    open class Builder(context: Context) : AlertDialog.Builder(context) {

        private var onShowListener: DialogInterface.OnShowListener? = null

        fun setOnShowListener(listener: DialogInterface.OnShowListener?): Builder {
            onShowListener = listener
            return this
        }

        override fun create(): AlertDialog {
            val dialog = super.create()
            onShowListener?.let { dialog.setOnShowListener(it) }
            return dialog
        }

        /** A dialog that asks for a line of text. */
        fun withInput(): InputBuilder = InputBuilder(this)
    }

    /**
     * A dialog with a text field. Once it shows, the initializer gets the field and the positive
     * button; a click on the button hands the text on, and closes the dialog unless told not to.
     */
    class InputBuilder internal constructor(private val builder: Builder) {

        private val editText = EditText(builder.context)
        private var initializer: ((EditText, TextView) -> Unit)? = null
        private var onPositive: ((DialogInterface, CharSequence) -> Unit)? = null
        private var dismissOnPositive = true

        fun setTitle(@StringRes title: Int): InputBuilder {
            builder.setTitle(title)
            return this
        }

        fun setHint(@StringRes hint: Int): InputBuilder {
            editText.setHint(hint)
            return this
        }

        fun setText(text: String): InputBuilder {
            editText.setText(text)
            return this
        }

        fun setInitializer(initializer: (EditText, TextView) -> Unit): InputBuilder {
            this.initializer = initializer
            return this
        }

        fun setPositiveButton(
            @StringRes text: Int,
            listener: (DialogInterface, CharSequence) -> Unit,
            dismissOnClick: Boolean
        ): InputBuilder {
            builder.setPositiveButton(text, null)
            onPositive = listener
            dismissOnPositive = dismissOnClick
            return this
        }

        fun show(): AlertDialog {
            builder.setView(editText)
            val dialog = builder.create()
            dialog.setOnShowListener {
                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                initializer?.invoke(editText, button)
                button.setOnClickListener {
                    onPositive?.invoke(dialog, editText.text)
                    if (dismissOnPositive) dialog.dismiss()
                }
            }
            dialog.show()
            return dialog
        }
    }
}
