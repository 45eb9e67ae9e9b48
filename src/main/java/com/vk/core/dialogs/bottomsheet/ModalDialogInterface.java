package com.vk.core.dialogs.bottomsheet;

/** Listeners of a modal bottom sheet. */
public interface ModalDialogInterface {

    interface OnShowListener {
        void onShow(ModalBottomSheet sheet);
    }
}
