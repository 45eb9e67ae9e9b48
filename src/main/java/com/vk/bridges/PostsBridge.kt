/*
 * Builds navigators for the post screen, either from a feed entry or from an owner and post id
 * pair.
 */
package com.vk.bridges

import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.newsfeed.PostViewFragment

/** Opens the post screen. */
object PostsBridge {

    @JvmStatic
    fun postsBridge() = this

    /** The screen of [entry] (a post). */
    fun forEntry(entry: NewsEntry): PostViewFragment.Builder {
        // The cast throws for any entry that isn't a Post.
        val post = entry as Post
        return PostViewFragment.Builder(post.getOwnerId(), post.getPostId())
    }

    fun forPost(ownerId: Int, postId: Int) = PostViewFragment.Builder(ownerId, postId)
}
