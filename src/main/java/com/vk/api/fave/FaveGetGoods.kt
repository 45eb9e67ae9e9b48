/*
 * Asks for the user's saved goods by offset and count. The shared toGoods reader turns the answer
 * into a list of Good with its next_from cursor.
 */
package com.vk.api.fave

import com.vk.api.base.ApiRequest
import com.vk.api.market.toGoods
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import org.json.JSONObject

/** The goods the user saved, [count] from [offset]. */
class FaveGetGoods(offset: Int, count: Int) : ApiRequest<VKList<Good>>("fave.getGoods") {

    init {
        param("offset", offset)
        param("count", count)
    }

    override fun parse(answer: JSONObject) = answer.toGoods()
}
