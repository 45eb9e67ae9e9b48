package com.vtosters.lite.data

import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker

/** What the user does with a post, tracked with where the post was ([ref]). */
class PostInteract private constructor(private val post: Post, private val ref: String?) {

    enum class Type { open }

    /** Tracked while the tracker is on (LogEventAction checks it). */
    fun report(type: Type) {
        VkTracker.logEvent(Event("post_${type.name}:${post.getOwnerId()}_${post.getPostId()}:$ref", Event.LogType.ALWAYS))
    }

    companion object {
        /** The interactions with [entry], when it is a post. */
        @JvmStatic
        fun create(entry: NewsEntry, ref: String?): PostInteract? = (entry as? Post)?.let { PostInteract(it, ref) }
    }
}
