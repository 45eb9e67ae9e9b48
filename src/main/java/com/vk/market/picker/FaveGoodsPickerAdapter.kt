/*
 * Shows favourite goods in a RecyclerView, optionally preceded by one header row that appears only
 * while the list is non-empty. Adapter positions are shifted to list indices by toDataIndex, so
 * binding and the good-click lambda look up the same item. Good rows are created and bound by a
 * GoodsPickerAdapter delegate. Data changes go through appendItems, setItems or clear, each of
 * which notifies the RecyclerView.
 */
package com.vk.market.picker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.extensions.CollectionExt
import com.vk.extensions.inflate
import com.vk.extensions.onClick
import com.vk.market.common.BaseGoodsAdapter
import com.vk.market.common.GoodViewModel
import com.vtosters.lite.R

class FaveGoodsPickerAdapter(
    private val onGoodClick: (good: GoodViewModel) -> Unit,
    private val onHeaderClick: (() -> Unit)? = null,
    private val hasHeader: Boolean = false
) : BaseGoodsAdapter() {

    private val goods = mutableListOf<FaveGoodViewModel>()
    private val pickerAdapter = GoodsPickerAdapter()

    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_GOOD = 2
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && hasHeader) {
            TYPE_HEADER
        } else {
            TYPE_GOOD
        }
    }

    override fun getItemCount(): Int {
        // The header counts only when there is data: 3 goods give 4 rows (header at 0, goods at
        // 1-3), and no goods give 0 rows, not a lone header.
        return if (hasHeader && goods.isNotEmpty()) {
            goods.size + 1
        } else {
            goods.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = parent.inflate(R.layout.item_picker_header, false)
                view.onClick { onHeaderClick?.invoke() }
                GoodsPickerHeaderHolder(view)
            }
            TYPE_GOOD -> pickerAdapter.createViewHolder(parent) { position ->
                val good = goods[toDataIndex(position)]
                onGoodClick(good)
            }
            else -> throw IllegalArgumentException(
                "Unknown viewType $viewType, dataSize:${goods.size}, hasHeader: $hasHeader"
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> {
                // no operations
            }
            TYPE_GOOD -> {
                val faveGoodViewModel = goods[toDataIndex(position)]
                // The cast expects the holder made by the TYPE_GOOD branch of onCreateViewHolder.
                pickerAdapter.bindViewHolder(holder as GoodsPickerItemHolder, faveGoodViewModel)
            }
        }
    }

    fun toLayoutType(position: Int): Int {
        return when (getItemViewType(position)) {
            TYPE_HEADER -> 2
            TYPE_GOOD -> 1
            else -> throw IllegalArgumentException(
                "Invalid position $position, dataSize:${goods.size}, hasHeader: $hasHeader"
            )
        }
    }

    private fun toDataIndex(position: Int): Int {
        return if (hasHeader) {
            position - 1
        } else {
            position
        }
    }

    override fun appendItems(list: List<FaveGoodViewModel>) {
        // Counted before adding: with a header and 3 goods it is 4, and appending 2 inserts rows
        // 4-5; from empty it goes from 0 to 3, because the header appears too.
        val insertIndex = itemCount
        goods.addAll(list)
        notifyItemRangeInserted(insertIndex, itemCount - insertIndex)
    }

    override fun setItems(list: List<FaveGoodViewModel>) {
        CollectionExt.setAll(goods, list)
        notifyDataSetChanged()
    }

    override fun clear() {
        goods.clear()
        notifyDataSetChanged()
    }
}
