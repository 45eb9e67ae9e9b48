package com.vk.newsfeed.contracts

import com.vk.discover.DiscoverItemsContainer
import com.vk.lists.PaginationHelper
import io.reactivex.Observable

/** The discover feed's presenter: it pages the feed, the next pages by cursor ([fetchContainer]). */
interface DiscoverFeedContract : PaginationHelper.PaginationLoader<DiscoverItemsContainer> {

    fun fetchContainer(startFrom: String?, paginationHelper: PaginationHelper): Observable<DiscoverItemsContainer>

    override fun loadNextPage(nextFrom: String?, helper: PaginationHelper) = fetchContainer(nextFrom, helper)
}
