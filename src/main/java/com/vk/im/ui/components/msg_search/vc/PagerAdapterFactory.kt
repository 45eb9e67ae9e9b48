/*
 * Builds the pager adapter for the message search screen and picks a two-tab or single-tab adapter
 * from the layout variant. Each tab is described by a SearchPageData that holds a title string
 * from resources, a loader listener wrapping the shared callback, a search mode, a result limit
 * and its own list adapter. The page lists are created lazily and kept, so repeated calls for the
 * same layout get the same page data and list adapter instances.
 */
package com.vk.im.ui.components.msg_search.vc

import android.content.Context
import android.view.LayoutInflater
import com.vk.im.engine.models.SearchMode
import com.vk.im.ui.R
import com.vk.im.ui.components.msg_search.MsgSearchLayout

class PagerAdapterFactory(
    private val context: Context,
    private val callback: VcCallback,
    private val inflater: LayoutInflater
) {
    /**
     * Passed as modelsLimit to every page, so all tabs use a limit of 32.
     */
    private val limit = 32L
    private val delay = 700L

    /**
     * PeersOnly and MsgsOnly both get the single-tab adapter and differ only in which cached page
     * list they receive.
     */
    fun createPagerAdapter(layout: MsgSearchLayout): MsgSearchPagerAdapter {
        return when (layout) {
            is MsgSearchLayout.TwoTabs -> TwoTabsMsgSearchPagerAdapter(twoTabsData, callback, inflater)
            is MsgSearchLayout.PeersOnly -> SingleTabMsgSearchPagerAdapter(peersTabData, callback, inflater)
            is MsgSearchLayout.MsgsOnly -> SingleTabMsgSearchPagerAdapter(msgsTabData, callback, inflater)
        }
    }

    /**
     * The dialogs page comes first and the messages page second, and each page builds its own
     * MsgSearchListAdapter, so the two tabs never share a list adapter.
     */
    private val twoTabsData by lazy {
        listOf(
            SearchPageData(
                title = context.getString(R.string.vkim_search_tab_title_dialogs),
                loaderListener = TwoTabsDialogsListener(callback),
                searchMode = SearchMode.PEERS,
                modelsLimit = limit,
                adapter = MsgSearchListAdapter(callback, inflater)
            ),
            SearchPageData(
                title = context.getString(R.string.vkim_search_tab_title_messages),
                loaderListener = TwoTabsMessagesListener(callback),
                searchMode = SearchMode.MESSAGES,
                modelsLimit = limit,
                adapter = MsgSearchListAdapter(callback, inflater)
            )
        )
    }

    /**
     * Same dialogs setup as the first two-tab page but with a PeersTabListener, and kept in a
     * separate lazy list, so its adapter is a different instance from the two-tab one.
     */
    private val peersTabData by lazy {
        listOf(
            SearchPageData(
                title = context.getString(R.string.vkim_search_tab_title_dialogs),
                loaderListener = PeersTabListener(callback),
                searchMode = SearchMode.PEERS,
                modelsLimit = limit,
                adapter = MsgSearchListAdapter(callback, inflater)
            )
        )
    }

    private val msgsTabData by lazy {
        listOf(
            SearchPageData(
                title = context.getString(R.string.vkim_search_tab_title_messages),
                loaderListener = MsgsTabListener(callback),
                searchMode = SearchMode.MESSAGES,
                modelsLimit = limit,
                adapter = MsgSearchListAdapter(callback, inflater)
            )
        )
    }
}
