package com.vk.lists

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.log.L
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * Loads a list page by page. [reload] asks for the first page; once attached to the list's
 * RecyclerView, the next page is asked for whenever one of the last [Builder.setPreloadCount] items
 * shows, one page at a time, until the source says there is no more ([setCanLoadMore] false).
 *
 * Two kinds of source: a [PaginationLoader] pages by the cursor it sets with [setNextFrom] and shows
 * each page itself in [PaginationLoader.handleLoadedPage]; a [DataProvider] pages by offset. A page
 * is pageSize items long (the first one reloadCount, when set), and the offset moves on by that many
 * after each page that has come.
 */
class PaginationHelper private constructor(
    private val loader: PaginationLoader<*>?,
    private val provider: DataProvider?,
    private val pageSize: Int,
    private val preloadCount: Int,
    private val reloadCount: Int,
    private val dataInfoProvider: DataInfoProvider?
) {

    /** A source paged by cursor. */
    interface PaginationLoader<T> {
        /**
         * The first page, when [reset] anew because the user asked to refresh; the default [loadNextPage] also
         * asks here for the page after [PaginationHelper.getNextFrom].
         */
        fun loadPage(helper: PaginationHelper, reset: Boolean): Observable<T>

        /** The page after [nextFrom] (the cursor set with [setNextFrom]). */
        fun loadNextPage(nextFrom: String?, helper: PaginationHelper): Observable<T> = loadPage(helper, false)

        /** Subscribes to the page [observable] and shows it; a [reset] page (the first) replaces the list. */
        fun handleLoadedPage(observable: Observable<T>, reset: Boolean, helper: PaginationHelper)
    }

    /** A source paged by offset. */
    interface DataProvider {
        /**
         * The [count] items from [offset] (0: the first page, which replaces the list). The source
         * shows them as they come (in the observable's doOnNext); the helper subscribes.
         */
        fun loadPage(helper: PaginationHelper, offset: Int, count: Int): Observable<*>
    }

    /** What tells the helper how many items the list shows. */
    interface DataInfoProvider {
        fun getItemCount(): Int
    }

    class Builder internal constructor(
        private val loader: PaginationLoader<*>?,
        private val provider: DataProvider?
    ) {
        private var pageSize = 20
        private var preloadCount = 10
        private var reloadCount = 0
        private var dataInfoProvider: DataInfoProvider? = null

        fun setPageSize(pageSize: Int): Builder {
            this.pageSize = pageSize
            return this
        }

        fun setPreloadCount(preloadCount: Int): Builder {
            this.preloadCount = preloadCount
            return this
        }

        fun setReloadCount(reloadCount: Int): Builder {
            this.reloadCount = reloadCount
            return this
        }

        fun setDataInfoProvider(dataInfoProvider: DataInfoProvider?): Builder {
            this.dataInfoProvider = dataInfoProvider
            return this
        }

        fun build(): PaginationHelper =
            PaginationHelper(loader, provider, pageSize, preloadCount, reloadCount, dataInfoProvider)
    }

    private var nextFrom: String? = null
    private var offset = 0

    @Volatile
    private var canLoadMore = true

    @Volatile
    private var loading = false

    /** Counts the loads; a page's end counts only while it is the latest load. */
    @Volatile
    private var generation = 0
    private val cancels = PublishSubject.create<Any>()
    private var providerLoad: Disposable? = null
    private var recyclerView: RecyclerView? = null

    fun getNextFrom(): String? = nextFrom

    fun setNextFrom(nextFrom: String?) {
        this.nextFrom = nextFrom
    }

    fun setCanLoadMore(canLoadMore: Boolean) {
        this.canLoadMore = canLoadMore
    }

    /** Drops the page still loading and loads the first page again; [refresh] when the user asked for it. */
    @JvmOverloads
    fun reload(refresh: Boolean = false) {
        generation++
        cancels.onNext(Unit)
        nextFrom = null
        offset = 0
        canLoadMore = true
        load(true, refresh)
    }

    /** Loads the next pages as [recyclerView] scrolls near its end. */
    fun attach(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                loadNextIfNeeded()
            }
        })
    }

    private fun loadNextIfNeeded() {
        val view = recyclerView ?: return
        if (loading || !canLoadMore) return
        val last = (view.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
        val count = dataInfoProvider?.getItemCount() ?: view.adapter?.itemCount ?: return
        if (count - 1 - last < preloadCount) {
            load(false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(reset: Boolean, refresh: Boolean = false) {
        val count = if (reset && reloadCount > 0) reloadCount else pageSize
        val id = ++generation
        loading = true
        if (provider != null) {
            providerLoad?.dispose()
            providerLoad = track(provider.loadPage(this, offset, count), id, count)
                .ignoreElements()
                .subscribe({ }, { L.error(it) })
        } else {
            val loader = loader as PaginationLoader<Any?>
            val page = if (reset) loader.loadPage(this, refresh) else loader.loadNextPage(nextFrom, this)
            loader.handleLoadedPage(track(page, id, count), reset, this)
        }
    }

    /**
     * The page ends early when a reload drops it. When it has come, the offset moves on and the next
     * page may be due at once (the list may still show its last items); after a failure the next
     * scroll tries again.
     */
    private fun <T> track(page: Observable<T>, id: Int, count: Int): Observable<T> {
        var done = false
        return page.takeUntil(cancels)
            .doOnComplete {
                if (id == generation) {
                    offset += count
                    done = true
                }
            }
            .doFinally {
                if (id == generation) {
                    loading = false
                    if (done) AndroidSchedulers.mainThread().scheduleDirect { loadNextIfNeeded() }
                }
            }
    }

    companion object {
        @JvmStatic
        fun <T> createBuilder(loader: PaginationLoader<T>): Builder = Builder(loader, null)

        @JvmStatic
        fun create(provider: DataProvider): Builder = Builder(null, provider)
    }
}
