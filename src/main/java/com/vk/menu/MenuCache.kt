package com.vk.menu

/** What the side menu shows, kept for the running app. */
class MenuCache private constructor() {

    /** Whether the menu shows the user's market orders. */
    @Volatile
    private var marketOrders = false

    fun setHasMarketOrders(value: Boolean) {
        marketOrders = value
    }

    companion object {
        @JvmField
        val instance = MenuCache()
    }
}
