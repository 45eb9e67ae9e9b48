package com.vk.market.common

import androidx.recyclerview.widget.RecyclerView
import com.vk.market.picker.FaveGoodViewModel

/** A list of goods filled page by page. */
abstract class BaseGoodsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun appendItems(list: List<FaveGoodViewModel>)

    abstract fun setItems(list: List<FaveGoodViewModel>)

    abstract fun clear()
}
