/*
 * Shows a line of text as a banner. text can be set at any time: it is stored, pushed to the view
 * while one exists, and applied again when the view is created. A value set before the view exists
 * or after it is destroyed is therefore not lost.
 */
package com.vk.im.ui.components.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import com.vk.im.ui.R
import com.vk.im.ui.base.Component

/** A banner of the dialog screen that shows a line of [text]. */
open class TextBannerComponent : Component() {
    private var view: TextView? = null

    var text: CharSequence? = null
        set(value) {
            field = value
            view?.text = value
        }

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup, vs: ViewStub, savedState: Bundle?): View =
        (inflater.inflate(R.layout.vkim_banner_text, root, false) as TextView).also {
            it.text = text
            view = it
        }

    override fun onDestroyView() {
        view = null
    }
}
