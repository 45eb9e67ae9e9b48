package com.vk.extensions

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/** A tap on the toolbar scrolls [recyclerView] back to its top. */
fun Toolbar.bindToRecycler(recyclerView: RecyclerView?) {
    setOnClickListener { recyclerView?.scrollToPosition(0) }
}

/** Shows the navigation [icon] on the toolbar of [fragment]'s screen; a tap on it runs [action]. */
fun Toolbar.setNavigation(fragment: Fragment, @DrawableRes icon: Int, action: () -> Unit) {
    navigationIcon = fragment.resources.getDrawable(icon, context.theme)
    setNavigationOnClickListener { action() }
}
