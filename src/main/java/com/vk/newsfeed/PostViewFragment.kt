package com.vk.newsfeed

import com.vk.navigation.Navigator
import com.vk.navigation.NavigatorKeys
import com.vk.newsfeed.presenters.PostViewPresenter

/** The screen of one post, loaded by its id: the post, or (marked as a repost) the post it reposts. */
class PostViewFragment : EntriesListFragment<PostViewPresenter>() {

    override fun createPresenter() = PostViewPresenter(this)

    class Builder(ownerId: Int, postId: Int) : Navigator(PostViewFragment::class.java) {
        init {
            args.putInt(PostViewPresenter.KEY_OWNER_ID, ownerId)
            args.putInt(PostViewPresenter.KEY_POST_ID, postId)
        }

        fun setRef(ref: String?, trackCode: String?) = apply {
            args.putString(NavigatorKeys.REF, ref)
            args.putString(NavigatorKeys.TRACK_CODE, trackCode)
        }

        /** Shows the post this one reposts. */
        fun markAsRepost() = apply { args.putBoolean(PostViewPresenter.KEY_REPOST, true) }

        /** Opens the post at its comment [commentId]. */
        fun setComment(commentId: Int) = apply { args.putInt(PostViewPresenter.KEY_COMMENT_ID, commentId) }
    }
}
