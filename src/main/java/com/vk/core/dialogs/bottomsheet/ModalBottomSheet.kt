/*
 * Wraps a Material BottomSheetDialog built by a Builder whose content is either a view or, when an
 * adapter was set, a vertical RecyclerView list. show creates the dialog, installs the content and
 * listeners, and returns the wrapper at once. The show listeners and the optional full expansion
 * run later, when the dialog has appeared, and dismiss on the wrapper closes that dialog.
 */
package com.vk.core.dialogs.bottomsheet

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vk.core.util.Dismissable

/** A dialog that slides up from the bottom of the screen and holds a view or a list. */
class ModalBottomSheet private constructor(private val dialog: BottomSheetDialog) : Dismissable {

    override fun dismiss() = dialog.dismiss()

    class Builder(private val context: Context) {
        private var view: View? = null
        private var adapter: RecyclerView.Adapter<*>? = null
        private var expanded = false
        private var onCancel: ModalDialogInterface.OnCancelListener? = null
        private var onDismiss: DialogInterface.OnDismissListener? = null
        private var onShow: ModalDialogInterface.OnShowListener? = null
        private var onSheet: ModalDialogInterface.OnSheetListener? = null

        fun setView(view: View): Builder = apply { this.view = view }

        /** The list's adapter, shown in place of a view; [expanded]: the sheet opens at its full height. */
        fun setAdapter(adapter: RecyclerView.Adapter<*>, expanded: Boolean): Builder = apply {
            this.adapter = adapter
            this.expanded = expanded
        }

        fun setOnCancelListener(listener: ModalDialogInterface.OnCancelListener): Builder = apply { onCancel = listener }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): Builder = apply { onDismiss = listener }

        fun setOnShowListener(listener: ModalDialogInterface.OnShowListener?): Builder = apply { onShow = listener }

        fun setOnSheetListener(listener: ModalDialogInterface.OnSheetListener): Builder = apply { onSheet = listener }

        /** Shows the sheet; [tag] names it to the listeners' owner. */
        fun show(tag: String? = null): ModalBottomSheet {
            val dialog = BottomSheetDialog(context)
            val sheet = ModalBottomSheet(dialog)
            // An adapter takes precedence: with both an adapter and a view set, the list becomes
            // the content and the view is dropped; with neither set, no content view is installed.
            val list = adapter?.let { adapter ->
                RecyclerView(context).also {
                    it.layoutManager = LinearLayoutManager(context)
                    it.adapter = adapter
                }
            }
            (list ?: view)?.let { dialog.setContentView(it) }
            // A cancel (back, or a tap outside) is forwarded with no arguments, while the dismiss
            // listener is handed over as it is and may be null.
            dialog.setOnCancelListener { onCancel?.onCancel() }
            dialog.setOnDismissListener(onDismiss)
            // Expansion is applied once the dialog shows, so with expanded set the sheet opens at
            // full height rather than its peek height; both show listeners get the same wrapper.
            dialog.setOnShowListener {
                if (expanded) dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                onShow?.onShow(sheet)
                onSheet?.onSheet(sheet)
            }
            dialog.show()
            return sheet
        }
    }
}
