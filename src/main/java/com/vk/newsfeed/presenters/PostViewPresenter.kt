/*
 * Reads the post's owner, id, repost flag, comment id and ref from the screen's arguments, sets
 * the title, then loads the post through WallGetById as the list's only page. A loaded page
 * replaces whatever the list held. Paging stops after the first answer, whether it succeeds or
 * fails.
 */
package com.vk.newsfeed.presenters

import android.os.Bundle
import com.vk.api.wall.WallGetById
import com.vk.core.util.AppContextHolder
import com.vk.dto.newsfeed.entries.Post
import com.vk.lists.PaginationHelper
import com.vk.navigation.NavigatorKeys
import com.vk.newsfeed.contracts.EntriesListView
import com.vtosters.lite.R
import io.reactivex.Observable
import io.reactivex.functions.Consumer

/** The presenter of one post's screen: it loads the post by id (one page, no more). */
class PostViewPresenter(private val view: EntriesListView) : EntriesListPresenter(view),
    PaginationHelper.PaginationLoader<List<Post>> {

    /**
     * These stay 0, false and null when there are no arguments.
     */
    private var ownerId = 0
    private var postId = 0
    private var repost = false
    private var commentId = 0
    private var ref: String? = null

    override fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState ?: return
        ownerId = savedInstanceState.getInt(KEY_OWNER_ID)
        postId = savedInstanceState.getInt(KEY_POST_ID)
        repost = savedInstanceState.getBoolean(KEY_REPOST)
        commentId = savedInstanceState.getInt(KEY_COMMENT_ID)
        ref = savedInstanceState.getString(NavigatorKeys.REF)
    }

    override fun getRef() = ref

    override fun createPaginationHelper(): PaginationHelper {
        val context = AppContextHolder.context
        // A positive commentId picks the comment title with that id filled in, e.g. 5 gives the
        // title for comment 5; otherwise the plain post title is used.
        view.setTitle(if (commentId > 0) context.getString(R.string.post_comment_title, commentId) else context.getString(R.string.post_title))
        return view.createPaginationHelper(PaginationHelper.createBuilder(this))
    }

    /**
     * Every call sends the same request for ownerId and postId.
     */
    override fun loadPage(helper: PaginationHelper, reset: Boolean): Observable<List<Post>> =
        WallGetById(ownerId, postId).toUiObservable()

    override fun handleLoadedPage(observable: Observable<List<Post>>, reset: Boolean, helper: PaginationHelper) {
        view.addDisposable(observable.subscribe(Consumer { posts ->
            helper.setCanLoadMore(false)
            // Clears the list first, so a reload replaces the post rather than adding a second
            // copy.
            reset()
            // With repost set, the reposted post is shown when there is one, otherwise the post
            // itself; an empty answer adds nothing.
            val post = posts.firstOrNull()?.let { if (repost) it.repost ?: it else it }
            // The post's text is shown expanded.
            post?.getTextOptions()?.isCollapsed = false
            addEntries(listOfNotNull(post), null)
        }, Consumer { helper.setCanLoadMore(false) }))
    }

    companion object {
        const val KEY_OWNER_ID = "owner_id"
        const val KEY_POST_ID = "post_id"
        const val KEY_REPOST = "repost"
        const val KEY_COMMENT_ID = "comment_id"
    }
}
