/*
 * Connects a toolbar search menu item to an animated search view. Tapping the item shows the view.
 * The view's back button or a back press clears the query, hides the view and hands onBack to the
 * hide call. The animation helper's isAnimating check gates both directions, so taps during an
 * animation are ignored.
 */
package com.vk.im.ui.components.viewcontrollers.search

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.vk.core.extensions.isVisible
import com.vk.core.view.search.MilkshakeSearchAnimationHelper
import com.vk.core.view.search.MilkshakeSearchView
import com.vk.im.ui.R
import io.reactivex.Observable

class ToolbarSearchVc(view: View, private val onBack: (() -> Unit)? = null) {
    private val toolbar: Toolbar = view.findViewById(R.id.toolbar)
    private val shadowView: View? = view.findViewById(R.id.vkim_search_shadow)
    private val searchView: MilkshakeSearchView = view.findViewById(R.id.vkim_search)

    private val animationHelper: MilkshakeSearchAnimationHelper =
        MilkshakeSearchAnimationHelper(searchView, shadowView)

    init {
        toolbar.inflateMenu(R.menu.vkim_menu_search)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.vkim_search_menu && !animationHelper.isAnimating()) {
                animationHelper.show()
            }
            // Every menu click is reported as handled, including items other than the search item.
            true
        }
        searchView.setOnBackClickListener {
            hideSearch()
        }
    }

    fun queryChanges(): Observable<TextViewTextChangeEvent> {
        return searchView.observeQueryChanges(200)
    }

    fun onBackPressed(): Boolean {
        return hideSearch()
    }

    private fun hideSearch(): Boolean {
        // Returns false when search is hidden or still animating, so the caller can handle back
        // itself; onBack is not invoked here but passed to the helper's hide call.
        if (searchView.isVisible() && !animationHelper.isAnimating()) {
            searchView.setQuery("")
            animationHelper.hide { onBack?.invoke() }
            return true
        } else {
            return false
        }
    }
}
