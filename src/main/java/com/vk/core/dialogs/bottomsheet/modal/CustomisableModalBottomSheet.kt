package com.vk.core.dialogs.bottomsheet.modal

import android.view.View
import com.vk.core.dialogs.bottomsheet.modern.impl.CustomisableBottomSheetDialog

/** The app's modal bottom sheets. */
class CustomisableModalBottomSheet private constructor() {

    /** Follows a sheet's [CustomisableBottomSheetDialog]: its slides and its states (BottomSheetBehavior.STATE_*). */
    interface b {
        fun a(dialog: CustomisableBottomSheetDialog, bottomSheet: View, slideOffset: Float) = Unit
        fun a(dialog: CustomisableBottomSheetDialog, bottomSheet: View, newState: Int)
    }
}
