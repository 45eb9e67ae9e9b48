/*
 * Takes a list of mixed rows and picks a holder by type: a Good gets a good row, and anything else
 * gets a header row. An OrderExtended header gets a title with its id and the order itself; any
 * other row shows its toString with no order.
 */
package com.vk.market.orders.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.common.Good
import com.vk.dto.common.OrderExtended
import com.vk.market.orders.adapter.holders.MarketOrdersGoodHolder
import com.vk.market.orders.adapter.holders.MarketOrdersHeaderHolder
import com.vtosters.lite.R

/** The rows of the orders screens: an order's header (its "more" opens the order), a plain header (text), a good. */
class MarketOrdersAdapter(private val rows: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = rows.size

    /**
     * Only the Good check decides the type, so strings and orders share TYPE_HEADER.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is Good) TYPE_GOOD else TYPE_HEADER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == TYPE_GOOD) MarketOrdersGoodHolder(parent) else MarketOrdersHeaderHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast matches getItemViewType: only a Good gets a MarketOrdersGoodHolder.
        when (val row = rows[position]) {
            is Good -> (holder as MarketOrdersGoodHolder).bind(row)
            is OrderExtended -> (holder as MarketOrdersHeaderHolder).bind(holder.itemView.context.getString(R.string.market_order_title, row.id), row)
            else -> (holder as MarketOrdersHeaderHolder).bind(row.toString(), null)
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_GOOD = 1
    }
}
