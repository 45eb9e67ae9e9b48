package com.vk.core.dialogs.bottomsheet

import android.content.Context
import android.content.DialogInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vk.core.util.Dismissable

/** A list shown in a bottom sheet. */
class ModalBottomSheet private constructor(private val dialog: BottomSheetDialog) : Dismissable {

    override fun dismiss() = dialog.dismiss()

    class Builder(private val context: Context) {
        private var onDismiss: DialogInterface.OnDismissListener? = null
        private var onShow: ModalDialogInterface.OnShowListener? = null
        private var adapter: RecyclerView.Adapter<*>? = null
        private var expanded = false

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) = apply { onDismiss = listener }

        fun setOnShowListener(listener: ModalDialogInterface.OnShowListener?) = apply { onShow = listener }

        /** The list's adapter; [expanded]: the sheet opens at its full height. */
        fun setAdapter(adapter: RecyclerView.Adapter<*>, expanded: Boolean) = apply {
            this.adapter = adapter
            this.expanded = expanded
        }

        /** Shows the sheet; [tag] names it to the listeners' owner. */
        fun show(tag: String): ModalBottomSheet {
            val dialog = BottomSheetDialog(context)
            dialog.setContentView(RecyclerView(context).also {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = adapter
            })
            val sheet = ModalBottomSheet(dialog)
            dialog.setOnShowListener {
                if (expanded) dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                onShow?.onShow(sheet)
            }
            dialog.setOnDismissListener(onDismiss)
            dialog.show()
            return sheet
        }
    }
}
