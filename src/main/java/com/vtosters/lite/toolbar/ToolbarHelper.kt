package com.vtosters.lite.toolbar

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.vtosters.lite.FragmentHostActivity

/** Sets up the toolbars of the app's screens. */
object ToolbarHelper {

    /** A screen opened from another (in the screen host) goes back with the toolbar's icon. */
    @JvmStatic
    fun needsNavigationIcon(fragment: Fragment) = fragment.activity is FragmentHostActivity

    /** The toolbar shows the activity's title until the screen sets its own. */
    @JvmStatic
    fun setup(fragment: Fragment, toolbar: Toolbar) {
        if (toolbar.title.isNullOrEmpty()) toolbar.title = fragment.activity?.title
    }
}
