/*
 * Presents a paginated "discover" feed and mirrors the loaded items, title and current item in a
 * DiscoverItemsContainer. Paging goes through the inner DiscoverPageLoader. A normal load first
 * tries the container cached by DiscoverDataProvider and falls back to the network, while a reset
 * refreshes from the network. Each loaded page is merged into the container, turned into list
 * entries and may end pagination. When the fragment starts, the visible item is recorded as
 * current and the container is saved, so a later cached load can scroll back to it.
 */
package com.vk.newsfeed.presenters

import android.os.Bundle
import com.vk.api.base.ApiUtils
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import com.vk.discover.DiscoverDataProvider
import com.vk.discover.DiscoverItemsContainer
import com.vk.dto.discover.DiscoverIntent
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.lists.PaginationHelper
import com.vk.navigation.NavigatorKeys
import com.vk.newsfeed.contracts.DiscoverFeedContract
import com.vk.newsfeed.contracts.DiscoverFeedView
import com.vk.newsfeed.displayitems.TextPostDisplayItem
import com.vtosters.lite.api.newsfeed.NewsfeedIgnoreItem
import com.vtosters.lite.ui.posts.PostDisplayItem
import io.reactivex.Observable
import io.reactivex.functions.Consumer

class DiscoverFeedPresenter(private val view: DiscoverFeedView) : EntriesListPresenter(view), DiscoverFeedContract {

    /**
     * Picks which discover feed to load. It is restored from "discover_id" and falls back to the
     * default id.
     */
    private var discoverId: DiscoverDataProvider.DiscoverId = DiscoverDataProvider.DiscoverId.createDefault()

    /**
     * Cleared by reset, then refilled from each loaded page.
     */
    private var itemsContainer = DiscoverItemsContainer()
    private var ref = "discover_full"

    private val pageLoader: DiscoverPageLoader =
            DiscoverPageLoader()

    fun getFeedView(): DiscoverFeedView {
        return view
    }

    /**
     * Updates only the container and does not call the superclass method, unlike onEntryUpdated.
     */
    override fun onEntryAdded(entry: NewsEntry) {
        itemsContainer.update(entry)
    }

    override fun onEntryUpdated(entry: NewsEntry) {
        super.onEntryUpdated(entry)
        itemsContainer.update(entry)
    }

    override fun isIgnored(entry: NewsEntry): Boolean {
        return NewsfeedIgnoreItem.canIgnore(entry)
    }

    override fun getRef(): String {
        return ref
    }

    override fun getReferrer(): String {
        return ref
    }

    override fun createDisplayItems(entry: NewsEntry, entryType: String, ref: String): List<PostDisplayItem> {
        val current = itemsContainer.getInfo().getCurrent()

        // The current item's post is shown in full: its text is uncollapsed and its text items
        // cannot collapse. Every other entry gets the default items.
        return if (entry is Post && current?.getEntry() == entry) {
            entry.getTextOptions().setCollapsed(false)
            val items = super.createDisplayItems(entry, entryType, ref)
            items.forEach {
                if (it is TextPostDisplayItem) {
                    it.setCollapsible(false)
                }
            }
            items
        } else {
            super.createDisplayItems(entry, entryType, ref)
        }
    }

    override fun onFragmentStart(fragment: FragmentImpl) {
        super.onFragmentStart(fragment)

        // Finds the container item whose entry matches the display item at the visible position
        // and marks it current. If none matches, the previous current item is kept.
        val pos = view.getCurrentPosition()
        itemsContainer.getItems().firstOrNull {
            it.getEntry() != null && it.getEntry() == getDisplayItemsDataSet().getItem(pos)?.entry
        }?.let {
            itemsContainer.getInfo().setCurrent(it)
        }

        // Saving here is what lets loadCached restore both the items and the current position.
        DiscoverDataProvider.save(discoverId, itemsContainer)
    }

    override fun handleLoadedPage(observable: Observable<DiscoverItemsContainer>, refresh: Boolean, helper: PaginationHelper) {
        pageLoader.handleLoadedPage(observable, refresh, helper)
    }

    override fun reset() {
        itemsContainer.clear()
        super.reset()
    }

    override fun createPaginationHelper(): PaginationHelper {
        val builder = PaginationHelper.createBuilder(this)
        builder.setPageSize(DiscoverDataProvider.PAGE_SIZE)
        // With these counts, the helper fetches the next page while 25 items remain and reloads 25
        // at a time.
        builder.setPreloadCount(25)
        builder.setReloadCount(25)
        builder.setDataInfoProvider(getDataInfoProvider())
        return view.createPaginationHelper(builder)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            discoverId = it.getParcelable("discover_id")
                    ?: DiscoverDataProvider.DiscoverId.createDefault()
            ref = it.getString(NavigatorKeys.REF, "discover_full")
            it.getString(NavigatorKeys.REF_SINGLE, "single")
        }

        // Restoration runs before scrolling so the display data set is in place.
        super.restoreState(savedInstanceState)

        scrollToCurrentItem(itemsContainer)
    }

    override fun loadPage(helper: PaginationHelper, reset: Boolean): Observable<DiscoverItemsContainer> {
        return pageLoader.loadPage(helper, reset)
    }

    /**
     * Continues the feed from the startFrom cursor, or from the beginning when it is null.
     */
    override fun fetchContainer(startFrom: String?,
                                paginationHelper: PaginationHelper): Observable<DiscoverItemsContainer> {
        return DiscoverDataProvider.loadContainer(discoverId, startFrom)
    }

    inner class DiscoverPageLoader : PaginationHelper.PaginationLoader<DiscoverItemsContainer> {
        override fun loadPage(helper: PaginationHelper, reset: Boolean): Observable<DiscoverItemsContainer> {
            // Re-enabled on every load. handleLoadedPage turns it off when the feed ends.
            helper.setCanLoadMore(true)
            var latestDiscoverItem: DiscoverItem? = null
            val newObservable: Observable<DiscoverItemsContainer>
            // A non-reset load uses the first cached container, or reloads from the network with
            // the RELOAD intent when nothing is cached. A reset load always refreshes from the
            // network.
            if (!reset) {
                newObservable =
                        DiscoverDataProvider.loadCached(discoverId).flatMap { discoverItemsContainers ->
                            val discoverItemsContainer = discoverItemsContainers.firstOrNull()
                            if (discoverItemsContainer != null) {
                                // Only a cached container supplies a current item. On both network
                                // paths latestDiscoverItem stays null.
                                latestDiscoverItem = discoverItemsContainer.getInfo().getCurrent()
                                Observable.just(discoverItemsContainer)
                            } else {
                                DiscoverDataProvider.loadContainer(discoverId, null, DiscoverIntent.RELOAD)
                            }
                        }
            } else {
                newObservable = DiscoverDataProvider.refresh(discoverId, true)
            }

            // doOnNext runs before the subscriber in handleLoadedPage, so the presenter and
            // container are cleared first. The cached current item is then restored, or cleared on
            // the network paths, before the page is merged.
            return newObservable.doOnNext {
                this@DiscoverFeedPresenter.reset()
                itemsContainer.getInfo().setCurrent(latestDiscoverItem)
            }
        }

        override fun handleLoadedPage(observable: Observable<DiscoverItemsContainer>, reset: Boolean,
                                      paginationHelper: PaginationHelper) {
            val disposable = observable.subscribe({ discoverItemsContainer ->
                if (reset) {
                    // The title changes only on reset pages, and only when the new title is
                    // non-empty.
                    if (!discoverItemsContainer.getInfo().getTitle().isNullOrEmpty()) {
                        itemsContainer.getInfo().setTitle(discoverItemsContainer.getInfo().getTitle())
                        view.setTitle(discoverItemsContainer.getInfo().getTitle())
                    }
                }

                val nextFrom = discoverItemsContainer.getInfo().getNextFrom()
                paginationHelper.setNextFrom(nextFrom)
                itemsContainer.merge(discoverItemsContainer)
                // addItems returns the entries that are then handed to the list.
                val entries = itemsContainer.addItems(discoverItemsContainer.getItems())
                this@DiscoverFeedPresenter.addEntries(entries, nextFrom)
                if (reset) {
                    scrollToCurrentItem(itemsContainer)
                }
                // Pagination stops when the cursor is "0", null or empty, or when a page comes
                // back with no items. For example, nextFrom "0" stops loading even if that page
                // had items.
                if (nextFrom == "0" || nextFrom.isNullOrEmpty()
                        || discoverItemsContainer.getItems().isEmpty()) {
                    paginationHelper.setCanLoadMore(false)
                }
            }, Consumer<Throwable> { ToastUtils.showToast(ApiUtils.getErrorMessage(AppContextHolder.context, it)) })
            view.addDisposable(disposable)
        }

    }

    /**
     * Scrolls to the first display item holding the current entry. If there is no current entry or
     * no matching item (index -1), it does nothing.
     */
    private fun scrollToCurrentItem(container: DiscoverItemsContainer?) {
        container?.getInfo()?.getCurrent()?.getEntry()?.let { feedEntry ->
            getDisplayItemsDataSet()
                    .list
                    .indexOfFirst { displayItem ->
                        displayItem.entry == feedEntry
                    }
                    .takeIf { it >= 0 }
                    ?.also(view::scrollToPosition)
        }
    }

}
