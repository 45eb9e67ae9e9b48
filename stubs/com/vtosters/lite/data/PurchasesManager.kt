package com.vtosters.lite.data

import android.app.Activity
import com.vk.dto.common.data.Subscription

/**
 * Stand-in for the app's billing (the store's purchase service can't be had here): nothing is paid. A purchase
 * does not complete (the callback's [o.b]), unless a test has called [completePurchases]; then it completes and
 * the music subscription is held.
 */
object PurchasesManager {

    /** A purchase's outcome. */
    interface o<T> {
        /** Bought. */
        fun a(item: T)

        /** Not completed, or not known. */
        fun b(item: T)
    }

    private var musicSubscription = false
    private var complete = false

    @JvmStatic
    fun hasMusicSubscription() = musicSubscription

    fun purchase(activity: Activity, subscription: Subscription, callback: o<Subscription>) {
        if (complete) {
            musicSubscription = true
            callback.a(subscription)
        } else {
            callback.b(subscription)
        }
    }

    /** For a test only: purchases made from now on complete, or ([complete] false) don't, and nothing is held. */
    fun completePurchases(complete: Boolean) {
        this.complete = complete
        if (!complete) musicSubscription = false
    }
}
