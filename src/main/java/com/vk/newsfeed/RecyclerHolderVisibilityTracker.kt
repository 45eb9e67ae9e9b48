package com.vk.newsfeed

import androidx.recyclerview.widget.RecyclerView

/**
 * Tells the list's rows when they come into view and leave it: each check, the rows that are [VisibilityListener]s
 * hear the change.
 */
class RecyclerHolderVisibilityTracker(private val recyclerView: RecyclerView) {

    interface VisibilityListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    private var visible = emptySet<VisibilityListener>()

    fun check() {
        val now = (0 until recyclerView.childCount).mapNotNull {
            recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) as? VisibilityListener
        }.toSet()
        (visible - now).forEach { it.onVisibilityChanged(false) }
        (now - visible).forEach { it.onVisibilityChanged(true) }
        visible = now
    }

    fun release() {
        visible = emptySet()
    }
}
