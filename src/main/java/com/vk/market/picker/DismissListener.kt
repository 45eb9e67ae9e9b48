/*
 * Forwards a dialog dismiss to an optional callback; a null callback does nothing.
 */
package com.vk.market.picker

import android.content.DialogInterface

internal class DismissListener(private val callback: (() -> Unit)?) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        callback?.invoke()
    }
}
