package com.vk.articles.preload

import androidx.recyclerview.widget.RecyclerView

/** Hears a list's scrolling while attached to it; a kind of it loads the pages of the articles coming into view. */
open class WebCacheRecyclerViewHelper : RecyclerView.OnScrollListener() {

    fun attach(recyclerView: RecyclerView) = recyclerView.addOnScrollListener(this)

    fun detach(recyclerView: RecyclerView) = recyclerView.removeOnScrollListener(this)
}
