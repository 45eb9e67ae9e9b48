/*
 * The list screen as its presenter drives it. Through it the presenter reads the scroll state as
 * positions and offsets, scrolls, and opens entries and other screens. It also switches list
 * behaviour such as swipe refresh and item animations, and hands over work tied to the screen's
 * life: disposables, delayed blocks and a resume callback.
 */
package com.vk.newsfeed.contracts

import com.vk.articles.preload.WebCacheRecyclerViewHelper
import com.vk.dto.newsfeed.entries.Html5Entry
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.lists.PaginationHelper
import com.vtosters.lite.ui.posts.PostDisplayContext
import io.reactivex.disposables.Disposable
import me.grishka.appkit.views.UsableRecyclerView

/** The view of a list of entries, as its presenter (EntriesListContract) sees it. */
interface EntriesListView : UsableRecyclerView.SelectorBoundsProvider {
    fun getAdapterOffset(): Int
    fun getVisibleNewsEntry(): NewsEntry?
    fun getItemCount(): Int
    fun getLastVisiblePosition(): Int
    /**
     * DiscoverFeedFragment reports this as the position of the entry the user is at.
     */
    fun getFirstVisiblePosition(): Int
    fun getFirstCompletelyVisiblePosition(): Int
    fun getFirstVisibleOffset(): Int
    fun onPostTimeAnalyticsCheck()
    fun isFragmentVisible(): Boolean
    fun clearHtml5Pool()
    fun pauseHtml5()

    /** Builds the paging helper for the list and starts it. */
    fun createPaginationHelper(builder: PaginationHelper.Builder): PaginationHelper
    fun attachWebCacheHelper(helper: WebCacheRecyclerViewHelper)
    fun detachWebCacheHelper(helper: WebCacheRecyclerViewHelper)
    fun onHtml5Entry(entry: Html5Entry)
    fun addDisposable(disposable: Disposable)
    fun disableItemAnimations(block: () -> Unit)
    fun postDelayed(block: () -> Unit, delayMs: Long)
    fun scrollToPositionAndOffset(position: Int, offset: Int)
    /**
     * DiscoverFeedFragment passes an offset of 0 to put the chosen entry at the top of the list.
     */
    fun scrollToPositionWithOffset(position: Int, offset: Int)
    fun openNewsfeedIgnore(entry: NewsEntry)
    fun onPostTimeEntryShown(entry: NewsEntry)
    fun setOnResumeCallback(callback: () -> Unit)
    fun getPostDisplayContext(): PostDisplayContext
    fun openEntry(entry: NewsEntry?)
    fun openEntryInRepost(entry: NewsEntry?)
    fun getRef(): String?
    fun setSwipeRefreshEnabled(enabled: Boolean)
    fun setItemAnimationsEnabled(enabled: Boolean)
    fun stopPostTimeTracking()
    fun setTitle(title: CharSequence?)
    fun isOnTop(): Boolean
    fun onTabShown()
    fun onTabHidden()
}
