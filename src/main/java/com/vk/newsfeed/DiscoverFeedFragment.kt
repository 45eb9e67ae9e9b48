package com.vk.newsfeed

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.vk.bridges.AuthBridge
import com.vk.discover.DiscoverDataProvider
import com.vk.navigation.Navigator
import com.vk.newsfeed.contracts.DiscoverFeedView
import com.vk.newsfeed.posting.PostingFragment
import com.vk.newsfeed.presenters.DiscoverFeedPresenter
import com.vtosters.lite.R

/**
 * The discover feed: recommended entries, page by page. Leaving it keeps its items and the entry at the top of the
 * screen; when it comes back, it opens that entry in full and scrolls to it. Its menu opens the new-post screen.
 */
class DiscoverFeedFragment : EntriesListFragment<DiscoverFeedPresenter>(), DiscoverFeedView {

    override fun createPresenter() = DiscoverFeedPresenter(this)

    override fun getCurrentPosition() = getFirstVisiblePosition()

    override fun scrollToPosition(position: Int) {
        scrollToPositionWithOffset(position, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(0, R.id.posting_new_post, 0, R.string.posting_new_post)
    }

    /** A new post goes to the user's own wall. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.posting_new_post) return super.onOptionsItemSelected(item)
        PostingFragment.Builder(AuthBridge.get().currentUserId()).open(activity)
        return true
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
