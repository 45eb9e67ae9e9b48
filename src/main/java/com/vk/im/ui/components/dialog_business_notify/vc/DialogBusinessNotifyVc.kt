/*
 * Shows a dialog's business note through bind and passes its two taps on to the callback set on
 * it. Both click listeners read the callback field on each click, so taps do nothing before
 * setCallback or after destroy clears it.
 */
package com.vk.im.ui.components.dialog_business_notify.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.extensions.setVisible
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.components.common.showErrorToast

/** The dialog's business note: its text opens it, its button hides it; nothing shows without a dialog or a note. */
class DialogBusinessNotifyVc(inflater: LayoutInflater, root: ViewGroup) {
    val view: View = inflater.inflate(R.layout.vkim_business_notify, root, false)
    private val textView: TextView = view.findViewById(R.id.text)
    private var callback: DialogBusinessNotifyVcCallback? = null

    init {
        textView.setOnClickListener { callback?.onOpen() }
        view.findViewById<View>(R.id.hide).setOnClickListener { callback?.onHide() }
    }

    fun setCallback(callback: DialogBusinessNotifyVcCallback?) {
        this.callback = callback
    }

    fun bind(dialog: Dialog?) {
        // A null dialog and a dialog without a note are treated alike: the text is emptied and the
        // whole view is hidden.
        val info = dialog?.businessNotifyInfo
        textView.text = info?.text
        view.setVisible(info != null)
    }

    fun showError(error: Throwable) = error.showErrorToast()

    fun destroy() {
        callback = null
    }
}

interface DialogBusinessNotifyVcCallback {
    fun onHide()

    fun onOpen()
}
