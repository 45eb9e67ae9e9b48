/*
 * Fades the search view and the shadow view, when there is one, together, and reports isAnimating
 * until the search view's fade ends.
 */
package com.vk.core.view.search

import android.view.View

/** Fades the search bar (and its shadow) in over the toolbar, and out. */
class MilkshakeSearchAnimationHelper(private val searchView: View, private val shadowView: View?) {
    private var animating = false

    fun isAnimating(): Boolean = animating

    fun show() = fade(true) {}

    fun hide(end: () -> Unit) = fade(false, end)

    private fun fade(show: Boolean, end: () -> Unit) {
        animating = true
        val views = listOfNotNull(searchView, shadowView)
        views.forEach {
            it.visibility = View.VISIBLE
            it.alpha = if (show) 0f else 1f
            it.animate().alpha(if (show) 1f else 0f)
        }
        // Only the search view's animation carries the end action, which clears the flag and then
        // calls end.
        searchView.animate().withEndAction {
            animating = false
            // Once hidden, the views go GONE, so they take no space and no touches.
            if (!show) views.forEach { it.visibility = View.GONE }
            end()
        }
    }
}
