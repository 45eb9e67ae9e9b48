package com.vk.discover

import android.view.View
import com.vk.core.fragments.FragmentImpl
import com.vtosters.lite.R

/** The discover screens. */
abstract class DiscoverFragment : FragmentImpl() {

    /** The header of a discover list ([root]): its shadow shows while the list is scrolled under it. */
    class DiscoverHolder(root: View) {
        private val shadow: View? = root.findViewById(R.id.discover_shadow)

        fun setShadowVisible(visible: Boolean) {
            shadow?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }
}
