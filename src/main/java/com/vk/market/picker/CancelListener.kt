/*
 * Adapts a bottom-sheet cancel event to a result callback, always passing null.
 */
package com.vk.market.picker

import com.vk.core.dialogs.bottomsheet.ModalDialogInterface

class CancelListener(private val callback: (result: Any?) -> Unit) : ModalDialogInterface.OnCancelListener {
    override fun onCancel() {
        callback(null)
    }
}
