package com.vk.api.fave

import com.vk.api.base.ApiRequest
import com.vk.dto.newsfeed.entries.Post
import org.json.JSONObject

/** fave.addPost or, when not [add], fave.removePost: keeps [post] in the bookmarks or takes it out. */
class FavePostRequest(post: Post, add: Boolean) : ApiRequest<Boolean>(if (add) "fave.addPost" else "fave.removePost") {

    init {
        param("owner_id", post.getOwnerId())
        param("id", post.getPostId())
    }

    override fun parse(answer: JSONObject) = answer.optInt("response") == 1
}
