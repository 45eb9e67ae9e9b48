/*
 * Places two orders in the local server's store, opens the orders list from the launcher and
 * checks three things: the rows' order, each order's goods lines, and that a good's row and an
 * order's "more" button each open a screen of their own. Every order item is a copy of a good
 * already in the store, so the good's screen opened from the list loads the same data.
 */
package com.vk.market

import android.view.View
import com.vtosters.lite.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user's orders, opened from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class OrdersTest : MarketTest() {

    /**
     * Each item copies the store's good at index good - 1, so goods are taken to be stored in id
     * order from 1; for example, 4 to 1 copies market_goods/3 with quantity 1. Reparsing it from
     * its string lets "quantity" be added without touching the store's own good.
     */
    private fun order(id: Int, total: Int, vararg goods: Pair<Int, Int>) = JSONObject().put("id", id).put("group_id", 1)
        .put("status", "new").put("delivery", "Pickup").put("total_price", total).put("currency", "RUB")
        .put("items", JSONArray(goods.map { (good, quantity) -> JSONObject(store<JSONObject>("market_goods/${good - 1}").toString()).put("quantity", quantity) }))

    @Test
    fun eachOrderShowsItsHeaderAndGoodsThatOpen() {
        // Written under the same lock that store() takes, so both orders are complete before the
        // screen asks for them. Order 2 is appended after order 1.
        synchronized(server.store) { store<JSONArray>("market_orders").put(order(1, 650, 1 to 2, 4 to 1)).put(order(2, 1500, 2 to 1)) }
        val orders = openFromLauncher(R.string.market_orders_screen).get()
        // The list arrives from the server asynchronously, so nothing is read until the first
        // header is shown.
        waitFor { orders.find("Order #1") != null }
        val row = { text: String -> orders.window.decorView.withText(text).parent as View }
        // Order #2 was added later but sits higher on screen, so the list puts it first.
        assertTrue(row("Order #2").top < row("Order #1").top)
        // withText throws when a text is not shown, so each entry here is an assertion in its own
        // right.
        listOf("Colour: Red · 2 pcs.", "300 RUB", "Badge", "1 pcs.", "Size: M · 1 pcs.").forEach { orders.window.decorView.withText(it) }

        (row("Mug").parent as View).performClick()
        // The row's click only asked for an activity; startNext builds it from that intent.
        val good = startNext().get()
        waitFor { good.find("Mug") != null && good.find("Colour: Red") != null }

        // The "more" button in order #1's header row opens that order's own screen.
        row("Order #1").findViewById<View>(R.id.more).performClick()
        val order = startNext().get()
        waitFor { order.find("Order #1 · new") != null }
        listOf("Delivery: Pickup", "Mug", "Badge", "Total: 650 RUB").forEach { order.window.decorView.withText(it) }
        // On the order's own screen the header's "more" button is hidden.
        assertFalse(order.window.decorView.withText("Order #1 · new").let { (it.parent as View).findViewById<View>(R.id.more).isShown })
    }
}
