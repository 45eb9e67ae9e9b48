/*
 * Shows a header row in the orders list: a title plus a "more" view that opens
 * `MarketOrderFragment` for the bound order. `bind` sets both the text and the order that the
 * click handler reads later.
 */
package com.vk.market.orders.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.common.OrderExtended
import com.vk.extensions.findViewWithOnClick
import com.vk.market.orders.MarketOrderFragment
import com.vk.medianative.R

class MarketOrdersHeaderHolder(viewGroup: ViewGroup, @LayoutRes resId: Int = 2131558982) :
    RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.context).inflate(resId, viewGroup, false)) {

    private val titleTv = itemView.findViewById<TextView>(R.id.title)
    /**
     * The click handler reads `order` at tap time, so a tap with no bound order does nothing.
     */
    private val more = itemView.findViewWithOnClick(R.id.more) {
        order?.let {
            MarketOrderFragment.Builder(it).open(viewGroup.context)
        }
    } as TextView
    private var order: OrderExtended? = null

    fun bind(header: String?, order: OrderExtended?) {
        this.order = order
        titleTv.text = header

        // "More" is shown only when an order is bound, which matches the null check in its click
        // handler.
        if (order != null) {
            more.visibility = View.VISIBLE
        } else {
            more.visibility = View.GONE
        }
    }
}
