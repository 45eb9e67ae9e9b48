package com.vk.newsfeed.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.newsfeed.contracts.EntriesListView
import com.vtosters.lite.ui.posts.PostDisplayItem

/** A row that shows a part of an entry ([bind]). */
abstract class BaseNewsEntryHolder(view: View) : RecyclerView.ViewHolder(view) {

    /** What the rows tell their list. */
    interface NewsEntryHolderCallback {
        fun onOptionsClick(anchor: View, entry: NewsEntry)
    }

    protected var displayItem: PostDisplayItem? = null

    /** The entry shown. */
    fun getItem(): NewsEntry? = displayItem?.entry

    fun getNewsEntry(): NewsEntry? = displayItem?.entry

    /** Shows [item] of the list [view]. */
    open fun bind(item: PostDisplayItem, view: EntriesListView?, callback: NewsEntryHolderCallback?) {
        displayItem = item
    }
}
