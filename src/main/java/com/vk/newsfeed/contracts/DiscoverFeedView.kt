package com.vk.newsfeed.contracts

/** The discover feed's screen. */
interface DiscoverFeedView : EntriesListView {
    /** The position of the entry the user is at. */
    fun getCurrentPosition(): Int
    fun scrollToPosition(position: Int)
}
