package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import org.json.JSONObject

/** The goods in the user's cart of group [groupId], each with its quantity, [count] from [offset]. */
class MarketGetCart(groupId: Int, offset: Int, count: Int) : ApiRequest<VKList<Good>>("market.getCart") {

    init {
        param("group_id", groupId)
        param("offset", offset)
        param("count", count)
    }

    override fun parse(answer: JSONObject) = answer.toGoods()
}
