package com.vtosters.lite.api.newsfeed

import com.vk.api.base.ApiRequest
import com.vk.bridges.AuthBridge
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import org.json.JSONObject

/** newsfeed.ignoreItem: hides the post [post] from the user's feeds; [ref] tells which list it was hidden from. */
class NewsfeedIgnoreItem(post: Post, ref: String?) : ApiRequest<Boolean>("newsfeed.ignoreItem") {

    init {
        param("type", "wall")
        param("owner_id", post.getOwnerId())
        param("item_id", post.getPostId())
        ref?.let { param("ref", it) }
    }

    override fun parse(answer: JSONObject) = answer.optInt("response") == 1

    companion object {
        /** A post on a wall may be hidden, unless it is the user's own or a preview. */
        @JvmStatic
        fun canIgnore(entry: NewsEntry) = entry is Post && !AuthBridge.get().isCurrentUser(entry.getOwnerId()) &&
            !entry.getFlags().isSet(Post.FLAG_PREVIEW)
    }
}
