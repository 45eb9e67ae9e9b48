/*
 * Loads a group's cart page by page and changes the quantities of its goods on the server,
 * reporting each outcome through the view callbacks declared here. The Presenter serves as the
 * pagination data provider: each page tells the helper and the view whether more pages exist.
 * Every quantity choice goes through changeQuantity, and the good the server returns decides
 * whether the view hears of a removal or of a change. Removing a good is setting its quantity to
 * zero. Each edit's subscription is handed to the view through addDisposable.
 */
package com.vk.market.orders

import android.content.Context
import com.vk.api.base.ApiUtils
import com.vk.api.market.MarketEditCartItem
import com.vk.api.market.MarketGetCart
import com.vk.core.util.ToastUtils
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import com.vk.lists.PaginationHelper
import com.vtosters.lite.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** The cart screen of a group's market. */
interface MarketCartContract {

    /**
     * isRefreshed is true only for the page at offset 0; canLoadMore turns false once the server
     * sends no nextFrom.
     */
    fun onGoodsLoaded(goods: VKList<Good>?, isRefreshed: Boolean, canLoadMore: Boolean)

    /**
     * Called when a page fails to load.
     */
    fun onError()

    /**
     * Called with the good as it was before the edit, once the server answers with quantity 0.
     */
    fun onGoodRemoved(good: Good)

    /**
     * Called for any other edit, with the old good and the one the server returned.
     */
    fun onGoodChanged(oldGood: Good, newGood: Good)

    fun onGoodReplaced(oldGood: Good, newGood: Good)

    /**
     * Receives the subscription of each quantity edit.
     */
    fun addDisposable(d: Disposable?)

    /**
     * titleButton labels an extra button, and callback runs when it is pressed.
     */
    fun showPickerDialog(entries: List<MarketBottomPickerDialogItem>, title: String?, titleButton: String?, callback: (() -> Unit)?)

    /**
     * Opened by the "other" entry of the quantity picker.
     */
    fun showCustomQuantityDialog(good: Good)

    /** Loads the cart of group [groupId] page by page, and changes the quantities of its goods on the server. */
    class Presenter(
        private val context: Context,
        private val view: MarketCartContract,
        private val groupId: Int
    ) : PaginationHelper.DataProvider {

        // An error reaches view.onError and is still passed on to whoever subscribes.
        override fun loadPage(helper: PaginationHelper, offset: Int, count: Int): Observable<*> =
            MarketGetCart(groupId, offset, count).toUiObservable()
                .doOnNext { goods ->
                    val canLoadMore = !goods.nextFrom.isNullOrEmpty()
                    // A null or empty nextFrom means there is no further page.
                    helper.setCanLoadMore(canLoadMore)
                    view.onGoodsLoaded(goods, offset == 0, canLoadMore)
                }
                .doOnError { view.onError() }

        /** The quantity picker of [good]: 1 to 10, or another number in a dialog; its button takes the good out. */
        fun onQuantityClick(good: Good) {
            // Gives 11 entries: 1 to 10, then "other". Quantity 3 marks entry "3"; quantity 15
            // marks only "other".
            val entries = (1..PICKER_QUANTITIES).map { quantity ->
                MarketBottomPickerDialogItem(quantity.toString(), quantity == good.quantity) { changeQuantity(good, quantity) }
            } + MarketBottomPickerDialogItem(context.getString(R.string.market_cart_other_quantity), good.quantity > PICKER_QUANTITIES) {
                view.showCustomQuantityDialog(good)
            }
            // The picker's button removes the good.
            view.showPickerDialog(entries, context.getString(R.string.market_quantity), context.getString(R.string.market_cart_remove)) {
                removeGood(good)
            }
        }

        fun changeQuantity(good: Good, quantity: Int) {
            // The returned quantity decides the callback; a failure only shows a toast with the
            // API's message and leaves the list as it is.
            view.addDisposable(MarketEditCartItem(groupId, good.id, quantity).toUiObservable().subscribe({ newGood ->
                if (newGood.quantity == 0) view.onGoodRemoved(good) else view.onGoodChanged(good, newGood)
            }, { ToastUtils.showToast(ApiUtils.getErrorMessage(context, it)) }))
        }

        fun removeGood(good: Good) {
            // The result comes back through onGoodRemoved, because the server answers with
            // quantity 0.
            changeQuantity(good, 0)
        }

        companion object {
            /**
             * The highest quantity offered as a plain entry.
             */
            private const val PICKER_QUANTITIES = 10
        }
    }
}
