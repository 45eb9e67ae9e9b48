package com.vk.api.market

import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import org.json.JSONObject

/** The goods of a page answer (`{items, next_from}`), the cursor of the next page with them. */
internal fun JSONObject.toGoods(): VKList<Good> {
    val response = getJSONObject("response")
    val items = response.getJSONArray("items")
    val goods = VKList<Good>()
    for (i in 0 until items.length()) {
        goods.add(Good(items.getJSONObject(i)))
    }
    goods.nextFrom = response.optString("next_from")
    return goods
}
