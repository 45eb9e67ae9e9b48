/*
 * Sends the ids as one comma-separated user_ids value and reads the response, which here is an
 * array itself, into a UserProfile per element.
 */
package com.vk.api.users

import com.vk.api.base.ApiRequest
import com.vk.dto.user.UserProfile
import org.json.JSONObject

/** The users of [ids]. */
class UsersGet(ids: List<Int>) : ApiRequest<List<UserProfile>>("users.get") {

    init {
        param("user_ids", ids.joinToString(","))
    }

    override fun parse(answer: JSONObject): List<UserProfile> {
        val items = answer.getJSONArray("response")
        return (0 until items.length()).map { UserProfile(items.getJSONObject(it)) }
    }
}
