/*
 * Sends groups.get with the given filter and builds a Group per item that holds only its id and
 * name.
 */
package com.vk.api.groups

import com.vk.api.base.ApiRequest
import com.vk.dto.group.Group
import org.json.JSONObject

/** groups.get: the user's groups; filter "admin": those the user manages. */
class GroupsGet(filter: String) : ApiRequest<List<Group>>("groups.get") {
    init {
        param("filter", filter)
    }

    override fun parse(answer: JSONObject): List<Group> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).map { i ->
            Group().apply {
                // Each item must have an id or parsing throws, while a missing name gives an empty
                // string.
                id = items.getJSONObject(i).getInt("id")
                name = items.getJSONObject(i).optString("name")
            }
        }
    }
}
