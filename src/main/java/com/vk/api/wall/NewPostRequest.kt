package com.vk.api.wall

import android.util.SparseArray
import com.vk.api.base.ApiRequest
import com.vk.dto.newsfeed.Owner
import com.vk.dto.newsfeed.entries.Post
import org.json.JSONObject

/**
 * wall.post: publishes a post (its parameters given with withParams or param, its attachments and poster with their
 * setters); the post published, its owner the one of [owners] whose id is the wall's (the first otherwise).
 */
class NewPostRequest(private val owners: SparseArray<Owner>) : ApiRequest<Post>("wall.post") {

    /** {post_id, owner_id}. */
    override fun parse(answer: JSONObject): Post {
        val response = answer.getJSONObject("response")
        val owner = owners.get(response.optInt("owner_id")) ?: if (owners.size() > 0) owners.valueAt(0) else null
        return Post(response.optInt("owner_id"), response.getInt("post_id"), owner)
    }

    /** The post's attachments: their ids, comma-separated. */
    fun setAttachment(attachments: String) {
        param("attachments", attachments)
    }

    /** The post is a poster: its text on the background [id] of [ownerId], [accessHash] the background's key. */
    fun setPoster(id: Int, ownerId: Int, accessHash: String) {
        param("poster_bkg_id", id)
        param("poster_bkg_owner_id", ownerId)
        param("poster_bkg_access_hash", accessHash)
    }
}
