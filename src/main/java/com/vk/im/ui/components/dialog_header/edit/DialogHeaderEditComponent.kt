/*
 * Provides the header's edit-mode toolbar. createView inflates the layout straight into container
 * and returns the toolbar found there, whose navigation button reports onEditDone. destroyView and
 * destroy clear that listener, so the toolbar no longer refers to the callback. The listener reads
 * the callback field on each click, so it can be set before or after the view exists.
 */
package com.vk.im.ui.components.dialog_header.edit

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.vk.im.ui.R

/** The header while a message is edited: its close button ends the edit. */
class DialogHeaderEditComponent {
    private var callback: DialogHeaderEditComponentCallback? = null
    private var toolbar: Toolbar? = null

    fun setCallback(callback: DialogHeaderEditComponentCallback?) {
        this.callback = callback
    }

    fun createView(container: ViewGroup): View {
        val view = LayoutInflater.from(container.context).inflate(R.layout.vkim_dialog_header_edit, container, true)
        return view.findViewById<Toolbar>(R.id.toolbar).also {
            it.setNavigationOnClickListener { callback?.onEditDone() }
            toolbar = it
        }
    }

    fun destroyView() {
        toolbar?.setNavigationOnClickListener(null)
        toolbar = null
    }

    fun destroy() = destroyView()

    /** Nothing here depends on the configuration. */
    fun onConfigurationChanged(newConfig: Configuration) {}
}

interface DialogHeaderEditComponentCallback {
    fun onEditDone()
}
