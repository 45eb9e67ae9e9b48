/*
 * Extends the paginated list so that its empty state is an inflated layout with a catalog button.
 * The click reads the listener only when it happens, so setting the listener after the empty view
 * exists still takes effect.
 */
package com.vk.market.orders

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.vk.lists.AbstractPaginatedView
import com.vtosters.lite.R

/** The cart's list; while it is empty, a button leads to the group's catalog. */
class MarketCartRecycler(context: Context, attrs: AttributeSet?) : AbstractPaginatedView(context, attrs) {

    /**
     * Null until set; until then, clicks do nothing.
     */
    private var goToCatalogListener: (() -> Unit)? = null

    fun setGoToCatalogListener(listener: () -> Unit) {
        goToCatalogListener = listener
    }

    override fun createEmptyView(): View =
        LayoutInflater.from(context).inflate(R.layout.market_cart_empty, this, false).apply {
            findViewById<View>(R.id.go_to_catalog).setOnClickListener { goToCatalogListener?.invoke() }
        }
}
