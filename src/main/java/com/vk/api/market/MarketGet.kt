package com.vk.api.market

import com.vk.api.base.ApiRequest
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import org.json.JSONObject

/** The goods that [ownerId] (a user, or a group as -id) sells, [count] from [offset]. */
class MarketGet(ownerId: Int, offset: Int, count: Int) : ApiRequest<VKList<Good>>("market.get") {

    init {
        param("owner_id", ownerId)
        param("offset", offset)
        param("count", count)
    }

    override fun parse(answer: JSONObject) = answer.toGoods()
}
