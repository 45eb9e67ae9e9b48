package com.vk.core.dialogs.bottomsheet.modal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vk.core.dialogs.bottomsheet.modal.controllers.BaseModalBottomSheetController
import com.vk.core.dialogs.bottomsheet.modern.impl.CustomisableBottomSheetDialog

/**
 * The app's modal bottom sheets: a sheet whose content its controller builds, once the sheet shows and the call
 * that showed it has returned.
 */
class CustomisableModalBottomSheet internal constructor(context: Context, private val controller: BaseModalBottomSheetController) :
    CustomisableBottomSheetDialog(context) {

    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onStart() {
        super.onStart()
        if (content.childCount == 0) content.post { controller.createContent(this, content) }
    }

    fun controller(): BaseModalBottomSheetController? = controller

    fun refreshLayout() = content.requestLayout()

    fun expand() {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun close() = dismiss()

    /** Follows a sheet's [CustomisableBottomSheetDialog]: its slides and its states (BottomSheetBehavior.STATE_*). */
    interface b {
        fun a(dialog: CustomisableBottomSheetDialog, bottomSheet: View, slideOffset: Float) = Unit
        fun a(dialog: CustomisableBottomSheetDialog, bottomSheet: View, newState: Int)
    }
}
