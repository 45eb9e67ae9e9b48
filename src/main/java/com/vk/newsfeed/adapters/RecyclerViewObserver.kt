package com.vk.newsfeed.adapters

import androidx.recyclerview.widget.RecyclerView
import com.vtosters.lite.ui.posts.PostDisplayItem

/** Hears the rows of a list being made, shown and recycled. */
interface RecyclerViewObserver {
    fun onViewRecycled(holder: RecyclerView.ViewHolder)
    fun onViewHolderCreated(holder: RecyclerView.ViewHolder)
    fun onViewHolderBound(holder: RecyclerView.ViewHolder, item: PostDisplayItem)
}
