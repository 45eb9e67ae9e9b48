package com.vk.core.fragments

import androidx.fragment.app.Fragment

/** The base of the app's screens, each shown in an activity of its own (see com.vk.navigation.Navigator). */
open class FragmentImpl : Fragment() {

    /** Closes the screen: the activity that hosts it ends. */
    open fun finish() {
        activity?.finish()
    }
}
