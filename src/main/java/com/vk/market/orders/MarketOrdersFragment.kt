/*
 * Fetches up to MAX_ORDERS orders once, while the view is created, and fills the list when they
 * arrive. The subscription is bound to the fragment, and a failure is only logged, leaving the
 * list empty.
 */
package com.vk.market.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.market.MarketGetOrders
import com.vk.core.fragments.FragmentImpl
import com.vk.extensions.bindTo
import com.vk.log.L
import com.vk.market.orders.adapter.MarketOrdersAdapter

/** The user's orders, newest first: each order's header, then its goods. */
class MarketOrdersFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Offset 0 and a fixed count: there is no paging past MAX_ORDERS.
        MarketGetOrders(0, MAX_ORDERS).toUiObservable().subscribe({ orders ->
            recyclerView.adapter = MarketOrdersAdapter(orders.flatMap { listOf(it) + it.goods })
        }, { L.error(it) }).bindTo(this)
        return recyclerView
    }

    companion object {
        private const val MAX_ORDERS = 100
    }
}
