package com.vk.market.picker

import android.app.Activity
import android.content.Context
import com.vk.bridges.AuthBridge
import com.vk.core.dialogs.bottomsheet.ModalBottomSheet
import com.vtosters.lite.fragments.market.MarketFragment

object GoodsPickerHelper {

    /**
     * Shows the saved goods in a sheet, loaded once it shows. [onResult] gets the good picked, and the sheet closes;
     * or null when the user closes the sheet. The header opens the user's own goods.
     */
    fun show(context: Context, onResult: (Any?) -> Unit): ModalBottomSheet {
        val view = GoodsPickerView(context)
        val sheet = ModalBottomSheet.Builder(context)
            .setView(view)
            .setOnSheetListener(SheetListener(view::reload))
            .setOnCancelListener(CancelListener(onResult))
            .setOnDismissListener(DismissListener { view.setPickListener(null) })
            .show()
        view.setPickListener { good ->
            sheet.dismiss()
            onResult(good)
        }
        view.setOpenMarketAppListener { MarketFragment.Builder(AuthBridge.get().currentUserId()).open(context) }
        return sheet
    }

    /** Opens the user's own goods, their result to come back to [activity] under [requestCode]. */
    fun openMarketApp(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(MarketFragment.Builder(AuthBridge.get().currentUserId()).createIntent(activity), requestCode)
    }
}
