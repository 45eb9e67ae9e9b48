package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.market.cart.MarketOrderSettings
import org.json.JSONObject

/** Saves the order form of group [groupId]: the delivery chosen and the fields' values by prompt; the form as saved. */
class MarketSetOrderSettings(groupId: Int, deliveryId: String, fields: Map<String, String>) :
    ApiRequest<MarketOrderSettings>("market.setOrderSettings") {

    init {
        param("group_id", groupId)
        param("delivery_id", deliveryId)
        param("fields", JSONObject(fields).toString())
    }

    override fun parse(answer: JSONObject) = MarketOrderSettings(answer.getJSONObject("response"))
}
