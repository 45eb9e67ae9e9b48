/*
 * Shows the saved goods in a vertical RecyclerView, and the pagination helper asks loadPage for
 * pages of twenty by offset. Each page becomes view models, which replace the list when the offset
 * is 0 and are appended otherwise. A tap on a good or on the header goes to the listener the host
 * has set, if any.
 */
package com.vk.market.picker

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.fave.FaveGetGoods
import com.vk.lists.PaginationHelper
import io.reactivex.Observable

/** The goods the user saved, page by page, to pick one from; the header above them opens the user's market. */
class GoodsPickerView(context: Context) : FrameLayout(context), PaginationHelper.DataProvider {

    private var pickListener: ((Any) -> Unit)? = null
    private var openMarketAppListener: (() -> Unit)? = null

    /**
     * The lambdas read the listener fields at tap time, so listeners set after construction still
     * apply, and with none set the tap is dropped.
     */
    private val adapter = FaveGoodsPickerAdapter({ pickListener?.invoke(it.good) }, { openMarketAppListener?.invoke() }, true)

    private val recyclerView = RecyclerView(context).also {
        it.layoutManager = LinearLayoutManager(context)
        it.adapter = adapter
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Properties initialize in order, so this must stay after recyclerView, which attach needs.
     */
    private val paginationHelper = PaginationHelper.create(this).setPageSize(PAGE_SIZE).build().also { it.attach(recyclerView) }

    /** [listener] gets the good picked. */
    fun setPickListener(listener: ((Any) -> Unit)?) {
        pickListener = listener
    }

    fun setOpenMarketAppListener(listener: (() -> Unit)?) {
        openMarketAppListener = listener
    }

    /** Loads the list from its first page. */
    fun reload() {
        paginationHelper.reload()
    }

    override fun loadPage(helper: PaginationHelper, offset: Int, count: Int): Observable<*> =
        FaveGetGoods(offset, count).toUiObservable().doOnNext { goods ->
            helper.setCanLoadMore(!goods.nextFrom.isNullOrEmpty())
            val items = goods.map { FaveGoodViewModel(it) }
            if (offset == 0) adapter.setItems(items) else adapter.appendItems(items)
        }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
