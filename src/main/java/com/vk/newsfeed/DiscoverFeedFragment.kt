package com.vk.newsfeed

import com.vk.discover.DiscoverDataProvider
import com.vk.navigation.Navigator
import com.vk.newsfeed.contracts.DiscoverFeedView
import com.vk.newsfeed.presenters.DiscoverFeedPresenter

/**
 * The discover feed: recommended entries, page by page. Leaving it keeps its items and the entry at the top of the
 * screen; when it comes back, it opens that entry in full and scrolls to it.
 */
class DiscoverFeedFragment : EntriesListFragment<DiscoverFeedPresenter>(), DiscoverFeedView {

    override fun createPresenter() = DiscoverFeedPresenter(this)

    override fun getCurrentPosition() = getFirstVisiblePosition()

    override fun scrollToPosition(position: Int) {
        scrollToPositionWithOffset(position, 0)
    }

    /** The feed is kept as the screen stops, for when it starts again. */
    override fun onStop() {
        presenter.onFragmentStart(this)
        super.onStop()
    }

    class Builder(id: DiscoverDataProvider.DiscoverId) : Navigator(DiscoverFeedFragment::class.java) {
        init {
            args.putParcelable("discover_id", id)
            args.putBoolean("shadow_on_scroll", true)
        }
    }
}
