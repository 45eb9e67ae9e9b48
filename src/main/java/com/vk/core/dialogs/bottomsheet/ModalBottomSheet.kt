package com.vk.core.dialogs.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A dialog that slides up from the bottom of the screen and holds a view. */
class ModalBottomSheet private constructor(private val dialog: BottomSheetDialog) {

    fun dismiss() {
        dialog.dismiss()
    }

    class Builder(private val context: Context) {
        private var view: View? = null
        private var onCancel: ModalDialogInterface.OnCancelListener? = null
        private var onDismiss: DialogInterface.OnDismissListener? = null
        private var onSheet: ModalDialogInterface.OnSheetListener? = null

        fun setView(view: View): Builder = apply { this.view = view }

        fun setOnCancelListener(listener: ModalDialogInterface.OnCancelListener): Builder = apply { onCancel = listener }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener): Builder = apply { onDismiss = listener }

        fun setOnSheetListener(listener: ModalDialogInterface.OnSheetListener): Builder = apply { onSheet = listener }

        fun show(): ModalBottomSheet {
            val dialog = BottomSheetDialog(context)
            val sheet = ModalBottomSheet(dialog)
            view?.let { dialog.setContentView(it) }
            dialog.setOnCancelListener { onCancel?.onCancel() }
            dialog.setOnDismissListener(onDismiss)
            dialog.setOnShowListener { onSheet?.onSheet(sheet) }
            dialog.show()
            return sheet
        }
    }
}
