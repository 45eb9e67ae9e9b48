/*
 * Serves as a helper that list adapters call, not a RecyclerView.Adapter itself. It inflates good
 * rows with the description hidden, wires row clicks to positions, and fills title, price and
 * image from a GoodViewModel.
 */
package com.vk.market.picker

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.PriceFormatter
import com.vk.extensions.hide
import com.vk.extensions.inflate
import com.vk.extensions.onClick
import com.vk.market.common.GoodViewModel
import com.vtosters.lite.R

/** Makes and fills the rows of goods lists. */
class GoodsPickerAdapter {

    /**
     * One formatter for every row this helper fills.
     */
    private val priceFormatter = PriceFormatter()

    /** A row; a click on it hands [onClick] its position in the list. */
    fun createViewHolder(parent: ViewGroup, onClick: (Int) -> Unit): RecyclerView.ViewHolder {
        // The row layout is shared with the orders list; desc is hidden here.
        val holder = GoodsPickerItemHolder(parent.inflate(R.layout.market_orders_good_item, false))
        holder.desc.hide()
        holder.itemView.onClick {
            // Clicks while the holder has no adapter position, such as during a removal, are
            // ignored.
            if (holder.adapterPosition != RecyclerView.NO_POSITION) onClick(holder.adapterPosition)
        }
        return holder
    }

    fun bindViewHolder(holder: GoodsPickerItemHolder, model: GoodViewModel) {
        holder.title.text = model.good.title
        // Price is formatted with the good's currency name.
        holder.price.text = priceFormatter.format(model.good.price, model.good.price_currency_name, true)
        holder.image.load(model.good.imageUrl)
    }
}
