/*
 * Asks for a page of the user's orders by offset and count and maps each object in response.items
 * to an OrderExtended, keeping the server's order.
 */
package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.common.OrderExtended
import org.json.JSONObject

/** The user's orders, newest first, [count] from [offset]. */
class MarketGetOrders(offset: Int, count: Int) : ApiRequest<List<OrderExtended>>("market.getOrders") {

    init {
        param("offset", offset)
        param("count", count)
    }

    override fun parse(answer: JSONObject): List<OrderExtended> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).map { OrderExtended(items.getJSONObject(it)) }
    }
}
