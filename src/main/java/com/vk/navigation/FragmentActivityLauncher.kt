package com.vk.navigation

import android.content.Context
import androidx.fragment.app.Fragment

/** Opens screens from a fragment, with the fragment's context. */
class FragmentActivityLauncher private constructor(private val fragment: Fragment) : ActivityLauncher {

    override fun getContext(): Context? = fragment.context

    companion object {
        @JvmStatic
        fun from(fragment: Fragment) = FragmentActivityLauncher(fragment)
    }
}
