package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.market.cart.MarketOrderSettings
import org.json.JSONObject

/** The order form of group [groupId], filled with what the user saved last. */
class MarketGetOrderSettings(groupId: Int) : ApiRequest<MarketOrderSettings>("market.getOrderSettings") {

    init {
        param("group_id", groupId)
    }

    override fun parse(answer: JSONObject) = MarketOrderSettings(answer.getJSONObject("response"))
}
