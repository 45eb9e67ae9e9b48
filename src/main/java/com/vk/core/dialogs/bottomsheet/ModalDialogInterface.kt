package com.vk.core.dialogs.bottomsheet

/** The listeners of a [ModalBottomSheet]. */
interface ModalDialogInterface {

    /** The user closed the sheet without a choice (back, or a tap outside). */
    interface OnCancelListener {
        fun onCancel()
    }

    /** The sheet shows. */
    interface OnSheetListener {
        fun onSheet(sheet: ModalBottomSheet)
    }
}
