package com.vk.market.orders.swipe

import com.vk.market.orders.adapter.holders.MarketCartGoodHolder
import java.lang.ref.WeakReference

/** Keeps one row of the cart at most swiped open: opening one closes the others of [holders]. */
class CartItemButtonsSwipeStateListener(private val holders: ArrayList<WeakReference<MarketCartGoodHolder>>) {

    fun onButtonsOpened(holder: MarketCartGoodHolder) {
        holders.forEach { reference -> reference.get()?.takeIf { it !== holder }?.closeButtons() }
    }
}
