package com.vk.navigation

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/** An activity that shows screens through a navigation delegate of its own. */
interface VKNavigationDelegateProvider {

    fun getDelegate(): Delegate

    interface Delegate {
        /** Sets up [toolbar] of [fragment] for this navigation (its back icon). */
        fun attachToolbar(fragment: Fragment, toolbar: Toolbar)

        /** Whether [fragment] is the screen on top. */
        fun isTop(fragment: Fragment): Boolean
    }
}
