/*
 * Asks for a page of the discover feed and packs it into a DiscoverItemsContainer. The title and
 * next_from cursor go into its info, and each entry becomes a DiscoverItem.
 */
package com.vk.api.newsfeed

import com.vk.api.base.ApiRequest
import com.vk.discover.DiscoverItemsContainer
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.newsfeed.entries.NewsEntry
import org.json.JSONObject

/** newsfeed.getDiscover: [count] entries of the discover feed from [startFrom] (the first ones when null). */
class NewsfeedGetDiscover(startFrom: String?, count: Int) : ApiRequest<DiscoverItemsContainer>("newsfeed.getDiscover") {

    init {
        startFrom?.let { param("start_from", it) }
        param("count", count)
    }

    /** {items: [entries], next_from, title}. */
    override fun parse(answer: JSONObject): DiscoverItemsContainer {
        val response = answer.getJSONObject("response")
        val container = DiscoverItemsContainer()
        container.info.title = response.optString("title", null)
        container.info.nextFrom = response.optString("next_from", null)
        val items = response.getJSONArray("items")
        // Entries for which NewsEntry.fromJson returns null are dropped, so the list can be
        // shorter than items; the order is kept.
        val list = (0 until items.length()).mapNotNull { NewsEntry.fromJson(items.getJSONObject(it)) }.map { DiscoverItem(it) }
        container.items.addAll(list)
        return container
    }
}
