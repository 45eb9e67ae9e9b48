package com.vk.api.wall

import com.vk.api.base.ApiRequest
import org.json.JSONObject

/** wall.createComment: comments the post [postId] of the wall [ownerId] with [message]; the new comment's id. */
class WallCreateComment(ownerId: Int, postId: Int, message: String) : ApiRequest<Int>("wall.createComment") {

    init {
        param("owner_id", ownerId)
        param("post_id", postId)
        param("message", message)
    }

    override fun parse(answer: JSONObject) = answer.getJSONObject("response").getInt("comment_id")
}
