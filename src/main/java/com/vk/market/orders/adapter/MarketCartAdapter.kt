package com.vk.market.orders.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.PriceFormatter
import com.vk.core.util.Screen
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import com.vk.lists.PaginationHelper
import com.vk.market.orders.MarketCartContract
import com.vk.market.orders.adapter.holders.MarketCartGoodHolder
import com.vk.market.orders.swipe.CartItemButtonsSwipeStateListener
import com.vtosters.lite.R

/**
 * The goods of a cart, then, once every page has come, the total price of the available ones (the last item).
 * Goods are told apart by owner and id. Rows look the same on tablets.
 */
class MarketCartAdapter(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") isTablet: Boolean,
    private val presenter: MarketCartContract.Presenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PaginationHelper.DataInfoProvider {

    private val goods = ArrayList<Good>()
    private var canLoadMore = false
    private var highlightUnavailable = false
    private var viewHolderListener: ((RecyclerView.ViewHolder) -> Unit)? = null
    private var swipeStateListener: CartItemButtonsSwipeStateListener? = null
    private val priceFormatter = PriceFormatter()

    fun setViewHolderListener(listener: (RecyclerView.ViewHolder) -> Unit) {
        viewHolderListener = listener
    }

    fun setSwipeStateListener(listener: CartItemButtonsSwipeStateListener) {
        swipeStateListener = listener
    }

    override fun getItemCount() = if (goods.isEmpty()) 0 else goods.size + if (canLoadMore) 0 else 1

    override fun getItemViewType(position: Int) = if (position < goods.size) TYPE_GOOD else TYPE_TOTAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = if (viewType == TYPE_GOOD) {
            MarketCartGoodHolder(parent, presenter, swipeStateListener)
        } else {
            object : RecyclerView.ViewHolder(TextView(context).apply { setPadding(Screen.dp(16), Screen.dp(16), Screen.dp(16), Screen.dp(16)) }) {}
        }
        viewHolderListener?.invoke(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MarketCartGoodHolder) {
            holder.bind(goods[position], highlightUnavailable)
        } else {
            val available = goods.filter { it.availability == 0 }
            val total = priceFormatter.format(available.sumOf { it.price * it.quantity }, available.firstOrNull()?.price_currency_name, true)
            (holder.itemView as TextView).text = context.getString(R.string.market_cart_total, total)
        }
    }

    /** A first page ([isRefreshed]) takes the place of what the list held; a later one goes after it. */
    fun setGoods(goods: VKList<Good>?, isRefreshed: Boolean, canLoadMore: Boolean) {
        if (isRefreshed) this.goods.clear()
        goods?.let { this.goods.addAll(it) }
        this.canLoadMore = canLoadMore
        notifyDataSetChanged()
    }

    /** Takes [good] out; whether the cart still holds goods. */
    fun removeGood(good: Good): Boolean {
        indexOf(good).takeIf { it >= 0 }?.let {
            goods.removeAt(it)
            notifyDataSetChanged()
        }
        return goods.isNotEmpty()
    }

    /** Puts [newGood] in the place of [oldGood]; without it in the list, adds it at the end and says so. */
    fun changeGood(oldGood: Good, newGood: Good): Boolean {
        val index = indexOf(oldGood)
        if (index >= 0) goods[index] = newGood else goods.add(newGood)
        notifyDataSetChanged()
        return index < 0
    }

    fun replaceGood(oldGood: Good, newGood: Good) {
        val index = indexOf(oldGood)
        if (index >= 0) {
            goods[index] = newGood
            notifyDataSetChanged()
        }
    }

    fun size() = itemCount

    fun unavailableGoodsCount() = goods.count { it.availability != 0 }

    /** Marks the unavailable goods out. */
    fun highlightUnavailableGoods() {
        highlightUnavailable = true
        notifyDataSetChanged()
    }

    fun clear() {
        goods.clear()
        notifyDataSetChanged()
    }

    private fun indexOf(good: Good) = goods.indexOfFirst { it.id == good.id && it.owner_id == good.owner_id }

    companion object {
        private const val TYPE_GOOD = 0
        private const val TYPE_TOTAL = 1
    }
}
