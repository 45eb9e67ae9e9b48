/*
 * Forwards a modal sheet's onSheet event to an optional callback, dropping the sheet argument.
 */
package com.vk.market.picker

import com.vk.core.dialogs.bottomsheet.ModalBottomSheet
import com.vk.core.dialogs.bottomsheet.ModalDialogInterface

class SheetListener(private val callback: (() -> Unit)?) : ModalDialogInterface.OnSheetListener {
    override fun onSheet(sheet: ModalBottomSheet) {
        callback?.invoke()
    }
}
