package com.vk.im.ui.base.vc

import android.view.View
import android.view.ViewStub

/** A view controller whose view (the view [id] in [root], or what that ViewStub inflates) is set up on first [inflate]. */
abstract class LazyVc(private val id: Int, private val root: View) {
    lateinit var container: View
        private set

    val isInflated: Boolean get() = this::container.isInitialized

    fun inflate() {
        if (isInflated) return
        val view = root.findViewById<View>(id)
        container = if (view is ViewStub) view.inflate() else view
        onInflate(container)
    }

    abstract fun onInflate(view: View)
}
