package com.vtosters.lite.fragments.money.r

import com.vk.dto.common.data.Subscription
import com.vtosters.lite.VKActivity
import com.vtosters.lite.data.PurchasesManager

/** Buys the music subscription in the store. */
class BuyMusicSubscriptionHelper {
    fun a(activity: VKActivity, subscription: Subscription, callback: PurchasesManager.o<Subscription>) =
        PurchasesManager.purchase(activity, subscription, callback)
}
