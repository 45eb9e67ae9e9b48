/*
 * Shows one good from an order as a list row: its title, a description line built from its
 * property values and quantity, a formatted price and an image. `bind` stores the good, and the
 * click handler set up in `init` reads that stored value. A tap therefore opens `GoodFragment`,
 * with source `orders`, for whichever good was bound last. Binding null clears the stored good,
 * which turns off navigation, but it leaves the views showing what they showed before.
 */
package com.vk.market.orders.adapter.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.PriceFormatter
import com.vk.dto.common.Good
import com.vk.extensions.hide
import com.vk.extensions.onClick
import com.vk.extensions.show
import com.vk.market.common.ui.SquareImageView
import com.vk.medianative.R
import com.vtosters.lite.fragments.market.GoodFragment

class MarketOrdersGoodHolder(viewGroup: ViewGroup, @LayoutRes resId: Int = 2131558980) :
    RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.context).inflate(resId, viewGroup, false)) {

    private val titleTv = itemView.findViewById<TextView>(R.id.title)
    private val descriptionTv = itemView.findViewById<TextView>(R.id.desc)
    private val priceTv = itemView.findViewById<TextView>(R.id.price)
    private val img = itemView.findViewById<SquareImageView>(R.id.image)
    private val priceFormatter = PriceFormatter()
    private var item: Good? = null

    /**
     * Sets the left and right padding from a dimension resource and keeps the top and bottom
     * padding from the inflated layout.
     */
    init {
        with(viewGroup.context.resources) {
            val horizontalPadding = getDimensionPixelSize(2131165769)
            itemView.setPadding(
                horizontalPadding,
                itemView.paddingTop,
                horizontalPadding,
                itemView.paddingBottom
            )
        }
    }

    init {
        itemView.onClick {
            // `item` is read when the tap happens, so a tap before any bind, or after
            // `bind(null)`, does nothing.
            item?.let {
                GoodFragment.Builder(GoodFragment.Builder.Source.orders, it)
                    .open(itemView.context)
            }
        }
    }

    fun bind(item: Good?) {
        this.item = item
        // This return comes after `this.item` is cleared, so a null good turns off clicks without
        // resetting any text, price or image.
        item ?: return

        bindText(titleTv, item.title)

        // For properties Color=Red and Size=M with quantity 2, the result is the two formatted
        // pairs plus the quantity string, joined by " · ". If `propertyValues` is null and the
        // quantity is 0, the result is an empty string.
        val properties = item
            .propertyValues
            ?.map { formatProperty(it.name, it.value) }
            .orEmpty()
            .concatIfNeeded(item.quantity > 0) {
                itemView.context.getString(2131888599, item.quantity)
            }
            .joinToString(separator = " \u00b7 ")

        // Visibility is set explicitly on both branches because a recycled holder may still have
        // the description hidden from an earlier good.
        if (properties.isNotEmpty()) {
            descriptionTv.show()

            bindText(descriptionTv, properties)
        } else {
            descriptionTv.hide()
        }

        bindText(priceTv, priceFormatter.format(item.price, item.price_currency_name, true))

        img.load(item.imageUrl)
    }

    /**
     * Inserts the key and the value into a formatted string resource.
     */
    private fun formatProperty(key: String, value: String) =
        itemView.context.getString(2131888601, key, value)

    /**
     * A null text hides the view with GONE, which removes its space from the layout; any non-null
     * text makes it visible again.
     */
    private fun bindText(textView: TextView, text: CharSequence?) {
        if (text == null) {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = text
        }
    }

}

/**
 * Returns a new iterable with the result of `f` appended. `f` runs only when `flag` is true, so no
 * quantity string is built for a zero quantity.
 */
private fun <T> Iterable<T>.concatIfNeeded(flag: Boolean, f: () -> T): Iterable<T> {
    return if (flag) this + f() else this
}
