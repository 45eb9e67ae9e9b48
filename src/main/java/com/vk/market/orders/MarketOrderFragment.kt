/*
 * Shows one order, passed as a parcelable argument through the Builder, as a flat list of rows.
 * Two strings for the header and the delivery, then the goods, then a total string are handed to
 * MarketOrdersAdapter, which draws strings as plain headers and goods as good rows.
 */
package com.vk.market.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.PriceFormatter
import com.vk.dto.common.OrderExtended
import com.vk.market.orders.adapter.MarketOrdersAdapter
import com.vk.navigation.Navigator
import com.vtosters.lite.R

/** An order: its number and status, its delivery, its goods and its total. */
class MarketOrderFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The Builder always puts the order; without it, the !! throws.
        val order = requireArguments().getParcelable<OrderExtended>(KEY_ORDER)!!
        val total = PriceFormatter().format(order.totalPrice, order.currencyName, true)
        // An order with 2 goods gives 5 rows: 2 header strings, 2 goods, 1 total.
        val rows = listOf(getString(R.string.market_order_details, order.id, order.status), getString(R.string.market_order_delivery, order.delivery)) +
            order.goods + getString(R.string.market_cart_total, total)
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = MarketOrdersAdapter(rows)
        }
    }

    /**
     * Carries the order in the arguments under KEY_ORDER.
     */
    class Builder(order: OrderExtended) : Navigator(MarketOrderFragment::class.java) {
        init {
            args.putParcelable(KEY_ORDER, order)
        }
    }

    companion object {
        private const val KEY_ORDER = "order"
    }
}
