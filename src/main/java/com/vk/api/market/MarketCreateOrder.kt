package com.vk.api.market

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/** Orders the goods in the cart of group [groupId], delivered as its saved order form says. Nothing is paid here. */
class MarketCreateOrder(groupId: Int) : ApiRequest<Boolean>("market.createOrder") {

    init {
        param("group_id", groupId)
    }

    override fun parse(answer: JSONObject) = answer.optInt("response") == 1
}
