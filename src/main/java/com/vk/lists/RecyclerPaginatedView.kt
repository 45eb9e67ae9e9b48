package com.vk.lists

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import me.grishka.appkit.views.UsableRecyclerView

/**
 * A list that loads page by page (see [buildFor]): its [recyclerView] inside a pull-to-refresh layout, whose
 * spinner stops when the list's items change.
 */
class RecyclerPaginatedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val recyclerView: RecyclerView = UsableRecyclerView(context)
    private val swipeRefresh = SwipeRefreshLayout(context)

    init {
        swipeRefresh.addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(swipeRefresh, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setAdapter(adapter: SimpleAdapter<*, *>) {
        recyclerView.adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = stopRefreshing()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = stopRefreshing()
        })
    }

    private fun stopRefreshing() {
        swipeRefresh.isRefreshing = false
    }

    fun setSwipeRefreshEnabled(enabled: Boolean) {
        swipeRefresh.isEnabled = enabled
    }

    /** What runs when the user pulls the list down. */
    fun setOnRefreshListener(listener: () -> Unit) {
        swipeRefresh.setOnRefreshListener { listener() }
    }
}

/** Builds the helper for [view]: it loads the first page now, the next ones as the list scrolls, anew on a pull. */
fun PaginationHelper.Builder.buildFor(view: RecyclerPaginatedView): PaginationHelper {
    val helper = build()
    helper.attach(view.recyclerView)
    view.setOnRefreshListener { helper.reload(true) }
    helper.reload()
    return helper
}
