package com.vk.lists

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list loaded page by page (see [attachTo]): its RecyclerView, and the empty view that takes its place while the
 * adapter holds nothing after a change.
 */
abstract class AbstractPaginatedView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class LayoutType {
        GRID
    }

    /** The spans an item takes in a list of [width] pixels. */
    fun interface SpanSizeProvider {
        fun getSpanSize(width: Int): Int
    }

    val recyclerView = RecyclerView(context)

    private val emptyView: View by lazy { createEmptyView().also { addView(it) } }

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        recyclerView.clipToPadding = false
    }

    /** The view shown in place of the empty list. */
    protected abstract fun createEmptyView(): View

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        recyclerView.adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.itemCount == 0) showEmpty(null) else showList()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
        })
    }

    /** Shows the empty view; the [configuration] null is the list's own. */
    fun showEmpty(configuration: EmptyViewConfiguration?) {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private fun showList() {
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /** Lays the list out as a grid (the one [LayoutType] there is). */
    fun configureLayout(type: LayoutType) = LayoutBuilder()

    inner class LayoutBuilder {
        private var spanCount = 1
        private var spanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

        fun setSpanCount(spanCount: Int) = apply { this.spanCount = spanCount }

        fun setSpanSizeLookup(lookup: GridLayoutManager.SpanSizeLookup) = apply { spanSizeLookup = lookup }

        fun build() {
            recyclerView.layoutManager = GridLayoutManager(context, spanCount).also { manager ->
                spanSizeLookup?.let { manager.spanSizeLookup = it }
            }
        }
    }
}

/** The helper built, loading the pages of [view]'s list as it scrolls; the first page is asked for at once. */
fun PaginationHelper.Builder.attachTo(view: AbstractPaginatedView): PaginationHelper =
    build().also {
        it.attach(view.recyclerView)
        it.reload()
    }
