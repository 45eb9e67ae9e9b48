package com.vk.core.extensions

import android.view.View
import androidx.fragment.app.Fragment

object FragmentExt {

    /** Dark status bar icons over a [light] screen, light ones otherwise. */
    fun setupStatusBar(fragment: Fragment, view: View, light: Boolean) {
        val decor = fragment.activity?.window?.decorView ?: view
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility =
            if (light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
