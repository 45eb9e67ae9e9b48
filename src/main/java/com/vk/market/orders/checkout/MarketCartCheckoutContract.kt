package com.vk.market.orders.checkout

import io.reactivex.disposables.Disposable

/** The checkout screen. */
interface MarketCartCheckoutContract {

    fun addDisposable(d: Disposable)

    fun onOrderCreated()

    /** [error] 0: the form or the order couldn't be saved; 1: the form couldn't be loaded; 2: the address is wrong. */
    fun showError(error: Int)

    fun showDeliveryInfo(info: DeliveryInfoData)

    fun focusField(prompt: String)
}
