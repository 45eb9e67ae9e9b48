/*
 * Each holder is reused across goods: bind stores the current good and closes any swipe, and the
 * click listeners read that stored good, so they act on whatever is bound at the time. The touch
 * listener measures the horizontal move between finger down and up. openButtons slides the content
 * left by the remove button's width and tells the swipe listener, which closes the other rows.
 */
package com.vk.market.orders.adapter.holders

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.PriceFormatter
import com.vk.core.util.Screen
import com.vk.dto.common.Good
import com.vk.extensions.setVisible
import com.vk.market.common.ui.SquareImageView
import com.vk.market.orders.MarketCartContract
import com.vk.market.orders.swipe.CartItemButtonsSwipeStateListener
import com.vtosters.lite.R

/**
 * A good in the cart: image, title, properties, price, its quantity (a tap opens the quantity picker) and whether
 * it is unavailable. Swiped to the left, the row shows its button that takes the good out; swiped back, hides it.
 */
@SuppressLint("ClickableViewAccessibility")
class MarketCartGoodHolder(
    parent: ViewGroup,
    private val presenter: MarketCartContract.Presenter,
    private val swipeStateListener: CartItemButtonsSwipeStateListener?
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.market_cart_good_item, parent, false)) {

    private val content = itemView.findViewById<View>(R.id.content)
    private val remove = itemView.findViewById<View>(R.id.remove)
    private val image = itemView.findViewById<SquareImageView>(R.id.image)
    private val title = itemView.findViewById<TextView>(R.id.title)
    private val desc = itemView.findViewById<TextView>(R.id.desc)
    private val price = itemView.findViewById<TextView>(R.id.price)
    private val quantity = itemView.findViewById<TextView>(R.id.quantity)
    private val unavailable = itemView.findViewById<TextView>(R.id.unavailable)
    private val priceFormatter = PriceFormatter()
    /**
     * Null until the first bind; the listeners do nothing before it.
     */
    private var good: Good? = null
    /**
     * Screen x of the last finger down, compared on release.
     */
    private var downX = 0f

    init {
        quantity.setOnClickListener { good?.let { presenter.onQuantityClick(it) } }
        remove.setOnClickListener {
            // The row closes before the presenter is asked to set the quantity to zero.
            closeButtons()
            good?.let { presenter.removeGood(it) }
        }
        // Returns true for every event, so the content view consumes all touches itself.
        content.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downX = event.rawX
                MotionEvent.ACTION_UP -> {
                    val distance = event.rawX - downX
                    // Past the threshold to the left opens the row, past it to the right closes
                    // it, and any smaller move in either direction does nothing.
                    if (distance < -SWIPE_DISTANCE) openButtons() else if (distance > SWIPE_DISTANCE) closeButtons()
                }
            }
            true
        }
    }

    fun bind(good: Good, highlightUnavailable: Boolean) {
        this.good = good
        // A recycled holder may still be swiped open from its previous good.
        closeButtons()
        image.load(good.imageUrl)
        title.text = good.title
        // Properties are joined with a middle dot; a good with none gives empty text, and desc is
        // hidden.
        val properties = good.propertyValues.orEmpty().joinToString(" \u00b7 ") {
            itemView.context.getString(R.string.market_orders_good_property, it.name, it.value)
        }
        desc.text = properties
        desc.setVisible(properties.isNotEmpty())
        price.text = priceFormatter.format(good.price, good.price_currency_name, true)
        quantity.text = itemView.context.getString(R.string.market_orders_good_quantity, good.quantity)
        // Any nonzero availability counts as unavailable.
        unavailable.setVisible(good.availability != 0)
        // The highlight colour applies only after the adapter asks for it.
        val colour = if (highlightUnavailable) R.color.market_highlight else R.color.market_secondary_text
        unavailable.setTextColor(ContextCompat.getColor(itemView.context, colour))
    }

    private fun openButtons() {
        content.translationX = -remove.width.toFloat()
        // The listener closes every other live holder.
        swipeStateListener?.onButtonsOpened(this)
    }

    fun closeButtons() {
        // Closing does not notify the swipe listener.
        content.translationX = 0f
    }

    companion object {
        private val SWIPE_DISTANCE = Screen.dp(48)
    }
}
