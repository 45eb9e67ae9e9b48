package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's app bar without overscroll bounce (the app's own, in the library's package): it keeps the listeners of
 * its offset and whether it may expand. The app's screens use the library's AppBarLayout; no layout holds this one.
 */
open class NonBouncedAppBarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Told of the app bar's offset (0 expanded, negative as it collapses). */
    interface c {
        fun a(appBarLayout: NonBouncedAppBarLayout, i: Int)
    }

    private val listeners = CopyOnWriteArrayList<c>()
    var expandingBlocked = false
        private set

    /** Adds an offset listener. */
    fun a(listener: c) {
        listeners.addIfAbsent(listener)
    }

    fun setExpandingBlocked(blocked: Boolean) {
        expandingBlocked = blocked
    }
}
