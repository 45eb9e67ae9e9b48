package com.vk.core.dialogs.bottomsheet;

/** Listeners of a modal bottom sheet. */
public interface ModalDialogInterface {

    interface OnShowListener {
        void onShow(ModalBottomSheet sheet);
    }

    /** The user closed the sheet without a choice (back, or a tap outside). */
    interface OnCancelListener {
        void onCancel();
    }

    /** The sheet shows. */
    interface OnSheetListener {
        void onSheet(ModalBottomSheet sheet);
    }
}
