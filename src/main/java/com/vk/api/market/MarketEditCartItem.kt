package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.common.Good
import org.json.JSONObject

/** Sets how many of the good [itemId] the cart of group [groupId] holds (0 takes it out); the good as it is now. */
class MarketEditCartItem(groupId: Int, itemId: Int, quantity: Int) : ApiRequest<Good>("market.editCartItem") {

    init {
        param("group_id", groupId)
        param("item_id", itemId)
        param("quantity", quantity)
    }

    override fun parse(answer: JSONObject) = Good(answer.getJSONObject("response"))
}
