package com.vk.api.wall

import com.vk.api.base.ApiRequest
import com.vk.dto.newsfeed.entries.Post
import org.json.JSONObject

/** wall.getById: the post [postId] of the wall [ownerId]; none when there is no such post. */
class WallGetById(ownerId: Int, postId: Int) : ApiRequest<List<Post>>("wall.getById") {

    init {
        param("posts", "${ownerId}_$postId")
    }

    override fun parse(answer: JSONObject): List<Post> {
        val items = answer.getJSONObject("response").getJSONArray("items")
        return (0 until items.length()).map { Post.fromJson(items.getJSONObject(it)) }
    }
}
