package com.vk.newsfeed.presenters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.vk.api.fave.FavePostRequest
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.libvideo.autoplay.AutoPlay
import com.vk.lists.ListDataSet
import com.vk.lists.PaginationHelper
import com.vk.newsfeed.NewsEntryActionsMenuBuilder
import com.vk.newsfeed.PostDisplayItemsBuilder
import com.vk.newsfeed.contracts.EntriesListContract
import com.vk.newsfeed.contracts.EntriesListView
import com.vtosters.lite.R
import com.vtosters.lite.ui.posts.PostDisplayItem
import io.reactivex.functions.Consumer

/**
 * The presenter of a list of entries: it keeps the rows that show its entries, pages them in through the
 * helper its kind makes ([createPaginationHelper]), and carries out the entries' options.
 */
abstract class EntriesListPresenter(private val view: EntriesListView) : EntriesListContract {

    private val displayItems = ListDataSet<PostDisplayItem>()

    override fun getItems(): ListDataSet<PostDisplayItem> = displayItems

    fun getDisplayItemsDataSet(): ListDataSet<PostDisplayItem> = displayItems

    /** Tells the paging helper how many rows the list shows. */
    fun getDataInfoProvider() = object : PaginationHelper.DataInfoProvider {
        override fun getItemCount() = displayItems.size()
    }

    /** Builds the list's paging helper (through the view) and so starts loading. */
    abstract fun createPaginationHelper(): PaginationHelper

    override fun init(args: Bundle?) {
        restoreState(args)
        createPaginationHelper()
    }

    /** Reads the list's state: the screen's arguments. */
    open fun restoreState(savedInstanceState: Bundle?) {
    }

    override fun getRef(): String? = null

    override fun getReferrer(): String? = getRef()

    /** Appends [newEntries], a page that ends where the next one starts ([nextFrom]). */
    fun addEntries(newEntries: List<NewsEntry>, nextFrom: String?) {
        val items = ArrayList<PostDisplayItem>()
        for (entry in newEntries) {
            items.addAll(createDisplayItems(entry, ENTRY_TYPE, getRef().orEmpty()))
            onEntryAdded(entry)
        }
        displayItems.appendItems(items)
    }

    open fun createDisplayItems(entry: NewsEntry, entryType: String, ref: String): List<PostDisplayItem> =
        PostDisplayItemsBuilder.build(entry, view.getPostDisplayContext(), entryType, ref, true)

    open fun onEntryAdded(entry: NewsEntry) {
    }

    /** Shows [entry] anew (it has changed). */
    open fun onEntryUpdated(entry: NewsEntry) {
        val start = displayItems.list.indexOfFirst { it.entry == entry }
        if (start < 0) return
        displayItems.removeRange(start, displayItems.list.count { it.entry == entry })
        displayItems.insertItems(start, createDisplayItems(entry, ENTRY_TYPE, getRef().orEmpty()))
    }

    private fun removeEntry(entry: NewsEntry) {
        val start = displayItems.list.indexOfFirst { it.entry == entry }
        if (start >= 0) displayItems.removeRange(start, displayItems.list.count { it.entry == entry })
    }

    /** Drops every entry. */
    open fun reset() {
        displayItems.clear()
    }

    /** Whether [entry] may be hidden from this list (ignored). */
    open fun isIgnored(entry: NewsEntry): Boolean = false

    /** The screen has started. */
    open fun onFragmentStart(fragment: FragmentImpl) {
    }

    override fun isFaveActionShown() = true

    override fun isEntryActionsEnabled(entry: NewsEntry) = entry is Post

    override fun isIgnoreActionShown() = true

    override fun onItemAction(view: EntriesListView, action: Int, entry: NewsEntry) {
        when (action) {
            NewsEntryActionsMenuBuilder.ACTION_FAVE -> if (entry is Post) toggleFave(entry)
            NewsEntryActionsMenuBuilder.ACTION_IGNORE -> if (isIgnored(entry)) {
                view.openNewsfeedIgnore(entry)
                removeEntry(entry)
            }
            NewsEntryActionsMenuBuilder.ACTION_COPY_TEXT -> if (entry is Post) {
                val clipboard = AppContextHolder.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(null, entry.text))
                ToastUtils.showToast(R.string.newsfeed_text_copied)
            }
        }
    }

    private fun toggleFave(post: Post) {
        val add = !post.isFavorite
        view.addDisposable(FavePostRequest(post, add).toUiObservable().subscribe(Consumer {
            post.isFavorite = add
            onEntryUpdated(post)
            ToastUtils.showToast(if (add) R.string.fave_added else R.string.fave_removed)
        }, Consumer { ToastUtils.showToast(it.message) }))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onDestroy() {
    }

    override fun onDestroyView() {
    }

    override fun onPause(fragment: FragmentImpl) {
    }

    override fun onResume(fragment: FragmentImpl) {
    }

    override fun onNavigationClick(fragment: FragmentImpl) = fragment.finish()

    override fun onScrolled(dx: Int, dy: Int) {
    }

    override fun onBackPressed() = false

    /** The list plays no video inline: nothing at any position plays. */
    override fun getAutoPlay(position: Int): AutoPlay = object : AutoPlay {
        override fun isPlaying() = false
    }

    companion object {
        const val ENTRY_TYPE = "entries_list"
    }
}
