/*
 * A ViewPager adapter in which each page is a fresh vertical RecyclerView over the adapter held in
 * its SearchPageData. Page views are created and removed on demand, and each page view is its own
 * page key. When a page is scrolled to its bottom, the page's loader listener asks the callback
 * for more results in that page's mode. The two concrete adapters differ only in the hasTabs flag.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.vk.im.engine.models.SearchMode

/**
 * Describes one page: the tab title, the listener that asks for more, and the list adapter that is
 * reused each time the page is re-created.
 */
internal class SearchPageData(val title: String, val loaderListener: SearchLoaderListener, val searchMode: SearchMode,
    val modelsLimit: Long, val adapter: MsgSearchListAdapter)

abstract class MsgSearchPagerAdapter internal constructor(internal val pages: List<SearchPageData>, private val inflater: LayoutInflater) :
    PagerAdapter() {
    abstract val hasTabs: Boolean

    override fun getCount() = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].title

    /**
     * instantiateItem returns the view itself, so an identity check is enough to match a page to
     * its view.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any = RecyclerView(inflater.context).apply {
        val page = pages[position]
        layoutManager = LinearLayoutManager(context)
        adapter = page.adapter
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the bottom is reached. onScrolled can fire
                // repeatedly there, so onLoadMore may be called more than once for the same end.
                if (!view.canScrollVertically(1)) page.loaderListener.onListEnd()
            }
        })
        // PagerAdapter expects the page view to be added to the container here; destroyItem
        // removes that same view.
        container.addView(this)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}

class TwoTabsMsgSearchPagerAdapter internal constructor(pages: List<SearchPageData>, callback: VcCallback, inflater: LayoutInflater) :
    MsgSearchPagerAdapter(pages, inflater) {
    override val hasTabs = true
}

class SingleTabMsgSearchPagerAdapter internal constructor(pages: List<SearchPageData>, callback: VcCallback, inflater: LayoutInflater) :
    MsgSearchPagerAdapter(pages, inflater) {
    override val hasTabs = false
}
