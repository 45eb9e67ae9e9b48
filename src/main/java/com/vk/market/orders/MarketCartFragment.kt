/*
 * Shows one group's market cart as a paginated two-column grid and keeps the bottom order bar in
 * step with it. The presenter is built in onCreate from the group id argument. It feeds pages
 * through PaginationHelper and calls back onGoodsLoaded, onGoodRemoved, onGoodChanged and
 * onGoodReplaced, and each of these ends in updateOrderButtons. MarketEventBus events for the same
 * group are routed to those callbacks; they are subscribed in onPause and disposed in onResume and
 * onDestroy. Quantity edits go through a dialog, and values above MAX_GOODS_ALLOWED never reach
 * the presenter.
 */
package com.vk.market.orders

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import common.core.market.events.MarketCartReloadEvent
import common.core.market.events.MarketEventBus
import common.core.market.events.MarketGoodChangedEvent
import common.core.market.events.MarketGoodRemovedEvent
import common.core.market.events.MarketGoodReplacedEvent
import common.core.market.events.MarketOrderCreatedEvent
import com.vk.auth.api.VKAccount
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.extensions.setPaddingBottom
import com.vk.core.fragments.BaseMvpFragment
import com.vk.core.ui.MilkshakeDecoration
import com.vk.core.ui.themes.MilkshakeHelper
import com.vk.core.ui.tracking.UiTrackingScreen
import com.vk.core.util.AppContextHolder
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.dto.common.Good
import com.vk.dto.common.data.VKList
import com.vk.extensions.bindTo
import com.vk.extensions.bindToRecycler
import com.vk.extensions.hide
import com.vk.extensions.onClick
import com.vk.extensions.onSizeChanged
import com.vk.extensions.setNavigation
import com.vk.extensions.show
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.PaginationHelper
import com.vk.lists.attachTo
import com.vk.market.common.ui.QuantityEditText
import com.vk.market.orders.adapter.MarketCartAdapter
import com.vk.market.orders.adapter.holders.MarketCartGoodHolder
import com.vk.market.orders.checkout.MarketCartCheckoutFragment
import com.vk.market.orders.swipe.CartItemButtonsSwipeStateListener
import com.vk.menu.MenuCache
import com.vk.navigation.Navigator
import com.vk.navigation.NavigatorKeys
import com.vk.stat.scheme.SchemeStat
import com.vtosters.lite.R
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.fragments.market.MarketFragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.math.BigInteger

/**
 * Список товаров в корзине.
 */
class MarketCartFragment : BaseMvpFragment<MarketCartContract.Presenter>(), MarketCartContract {
    /**
     * Holds the event-bus subscription only between onPause and the next onResume or onDestroy; it
     * is null at all other times.
     */
    private var disposables: CompositeDisposable? = null

    private lateinit var recycler: MarketCartRecycler
    private lateinit var adapter: MarketCartAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var placeOrderButton: View
    private lateinit var disabledPlaceOrderButtonClickTarget: View
    private lateinit var cartHasUnavailableGoodsText: TextView
    private lateinit var bottomLayout: View

    /**
     * Filled by the adapter's view holder listener and shared with the swipe listener. Weak
     * references let recycled or discarded holders be collected without being removed from this
     * list.
     */
    private val goodHolders = ArrayList<WeakReference<MarketCartGoodHolder>>()

    private val isTablet = Screen.isTablet()

    /**
     * The alert currently on screen, either the quantity dialog or the too-many-items error, so
     * onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    private var paginationHelper: PaginationHelper? = null

    /**
     * Stays 0 when the fragment was opened without a GROUP_ID argument; CartNavigator is what
     * supplies it.
     */
    private var groupId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        groupId = arguments?.getInt(NavigatorKeys.GROUP_ID) ?: 0
        // Must run before onCreateView, which passes presenter!! to the adapter and casts it to a
        // PaginationHelper.DataProvider.
        presenter = MarketCartContract.Presenter(context!!, this, groupId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_market_cart, container, false)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = context?.getString(R.string.your_cart)
        toolbar.setNavigation(this, R.drawable.ic_arrow_back_24) {
            activity?.onBackPressed()
        }

        bottomLayout = view.findViewById(R.id.bottom_layout)
        // The lambda reads recycler when it fires, so the list's bottom padding follows the bar's
        // current height.
        bottomLayout.onSizeChanged { _, _, value ->
            recycler.setPaddingBottom(value)
        }

        placeOrderButton = view.findViewById(R.id.place_order)
        placeOrderButton.setOnClickListener {
            openCheckout()
        }

        disabledPlaceOrderButtonClickTarget = view.findViewById(R.id.disabled_place_order_click)
        disabledPlaceOrderButtonClickTarget.setOnClickListener {
            // This view is shown only while ordering is disabled, so a tap on the greyed button
            // highlights the goods that block it.
            adapter.highlightUnavailableGoods()
        }

        cartHasUnavailableGoodsText = view.findViewById(R.id.cart_has_unavailable_goods_subtitle)

        adapter = MarketCartAdapter(
                requireContext(),
                isTablet,
                presenter!!
        )
        adapter.apply {
            // Every holder the adapter reports is collected, but only MarketCartGoodHolder
            // instances are kept.
            setViewHolderListener {
                if (it is MarketCartGoodHolder) {
                    goodHolders.add(WeakReference(it))
                }
            }
            setSwipeStateListener(CartItemButtonsSwipeStateListener(goodHolders))
        }

        recycler = view.findViewById(R.id.recycler)
        recycler.setGoToCatalogListener {
            MarketFragment
                    .Builder(-groupId)
                    .open(requireContext())
        }
        recycler.setAdapter(adapter)

        // Every good takes a single span, the last item spans the whole row
        val sizeProvider = AbstractPaginatedView.SpanSizeProvider { 1 }
        recycler.configureLayout(AbstractPaginatedView.LayoutType.GRID).run {
            setSpanCount(2)
            setSpanSizeLookup(GridSpanSizeLookup(recycler, sizeProvider, this@MarketCartFragment))
            build()
        }

        recycler.recyclerView?.apply {
            addItemDecoration(MilkshakeDecoration().also { it.setAdapter(adapter) })
            itemAnimator = DefaultItemAnimator()
        }
        toolbar.bindToRecycler(recycler.recyclerView)
        // The cast throws if the presenter does not implement DataProvider. Pages are requested 16
        // at a time, and the adapter supplies the data info the helper checks.
        paginationHelper = PaginationHelper.create(presenter as PaginationHelper.DataProvider).apply {
            setPageSize(16)
            setPreloadCount(50)
            setDataInfoProvider(adapter)
        }.attachTo(recycler)

        return view
    }

    override fun fillTrackingScreen(screen: UiTrackingScreen) {
        super.fillTrackingScreen(screen)
        screen.setItem(SchemeStat.EventItem(SchemeStat.EventItem.Type.GROUP, groupId, null))
    }

    override fun onGoodsLoaded(goods: VKList<Good>?, isRefreshed: Boolean, canLoadMore: Boolean) {
        // The adapter merges or replaces goods depending on isRefreshed. The bar is only shown
        // here; hiding is left to onGoodRemoved and onCartCleared.
        adapter.setGoods(goods, isRefreshed, canLoadMore)
        if (goods != null && goods.isNotEmpty()) {
            bottomLayout.show()
        }
        updateOrderButtons()
    }

    override fun onError() {

    }

    override fun onGoodRemoved(good: Good) {
        // The bottom bar is hidden whenever removeGood returns false.
        if (!adapter.removeGood(good)) {
            bottomLayout.hide()
        }
        updateOrderButtons()
    }

    override fun onGoodChanged(oldGood: Good, newGood: Good) {
        if (adapter.changeGood(oldGood, newGood)) {
            // When changeGood returns true, the list scrolls to the position equal to the adapter
            // size.
            recycler.recyclerView?.scrollToPosition(adapter.size())
        }
        updateOrderButtons()
    }

    override fun onGoodReplaced(oldGood: Good, newGood: Good) {
        adapter.replaceGood(oldGood, newGood)
        updateOrderButtons()
    }

    override fun addDisposable(d: Disposable?) {
        // Ties the presenter's subscription to this fragment's lifecycle; a null disposable is
        // ignored.
        d?.bindTo(this)
    }

    override fun onResume() {
        super.onResume()
        // Dropping the bus subscription on resume means events are handled only while the fragment
        // is paused.
        disposables?.dispose()
        disposables = null
    }

    override fun onPause() {
        super.onPause()

        disposables = CompositeDisposable()
        disposables?.add(MarketEventBus.instance.observe().subscribe {
            // Events for other groups' carts are ignored, so several cart screens can coexist.
            if (it.groupId != groupId) return@subscribe

            when {
                it is MarketCartReloadEvent -> paginationHelper?.reload()
                it is MarketGoodReplacedEvent -> onGoodReplaced(it.oldGood, it.newGood)
                it is MarketGoodRemovedEvent -> onGoodRemoved(it.good)
                it is MarketGoodChangedEvent -> onGoodChanged(it.oldGood, it.newGood)
                // A created order empties this cart, so the list is cleared rather than reloaded.
                it is MarketOrderCreatedEvent -> onCartCleared()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        disposables?.dispose()
        disposables = null
    }

    override fun showPickerDialog(
        entries: List<MarketBottomPickerDialogItem>,
        title: String?,
        titleButton: String?,
        callback: (() -> Unit)?,
    ) {
        MarketBottomPickerDialogHelper.show(requireContext(), entries, title, titleButton, callback)
    }

    @SuppressLint("SetTextI18n")
    override fun showCustomQuantityDialog(good: Good) {
        // The current quantity is turned into text to prefill the field and handed to the editor
        // listener.
        val count = good.quantity.toString()

        val view = layoutInflater.inflate(R.layout.popup_new_product, null)
        val close = view.findViewById<TextView>(R.id.popup_new_product_apply_btn)
        val dialogTitle = context?.getString(R.string.orders_amount)
        val editText = view.findViewById<QuantityEditText>(R.id.popup_new_product_input)
        editText.setQuantityPostfix(dialogTitle)
        editText.setTextQuantified(count)
        editText.setOnEditorActionListener(
                EditorActionListener(
                        editText,
                        this,
                        dialogTitle,
                        count,
                        good
                )
        )
        // Mirrors EditorActionListener: the value is read before dismissing, and a null value
        // (nothing parseable) closes the dialog without changing the quantity.
        close.onClick { _ ->
            val quantity: BigInteger? = editText.getValue()

            dialog?.dismiss()

            if (quantity != null) {
                updateQuantity(good, quantity)
            }
        }
        dialog = VkAlertDialog.Builder(context!!).apply {
            setView(view)
            setOnShowListener(KeyboardShowListener(editText))
        }.setOnDismissListener {
            // The reference is cleared on dismiss, so onDestroy only dismisses a dialog still on
            // screen; a dialog opened since keeps its own.
            if (dialog === it) dialog = null
        }.show()
    }

    private fun updateOrderButtons() {
        // Example: with one unavailable good the button is disabled, the subtitle appears and the
        // overlay catches taps; with none, all three revert.
        if (adapter.unavailableGoodsCount() == 0) {
            placeOrderButton.isEnabled = true
            disabledPlaceOrderButtonClickTarget.hide()
            cartHasUnavailableGoodsText.hide()
        } else {
            placeOrderButton.isEnabled = false
            cartHasUnavailableGoodsText.show()
            disabledPlaceOrderButtonClickTarget.show()
        }
    }

    private fun openCheckout() {
        MarketCartCheckoutFragment
                .Builder(groupId)
                .open(context)
    }

    private fun onCartCleared() {
        val account: VKAccount = VKAccountManager.getCurrent()
        // Only the first order flips the account flag, so the broadcast or menu cache update
        // happens at most once per account.
        if (!account.hasMarketOrders()) {
            account.setHasMarketOrders(true)
            // With the theme helper enabled, the change goes out as a broadcast restricted to
            // holders of the given permission; otherwise the menu cache is updated directly.
            if (MilkshakeHelper.isEnabled()) {
                AppContextHolder.context.sendBroadcast(Intent("com.vkontakte.android.ACTION_ORDER_CREATED"), "com.vtosters.lite.permission.ACCESS_DATA")
            } else {
                MenuCache.instance.setHasMarketOrders(true)
            }
        }

        adapter.clear()
        // Shows the empty state with a null argument after the adapter has been cleared.
        recycler.showEmpty(null)
        bottomLayout.hide()
    }

    private fun showTooManyItemsErrorDialog(good: Good) {
        // MAX_GOODS_ALLOWED is both the plural selector and the formatted number, so the message
        // reads the 1000 limit.
        val errorMessage = resources.getQuantityString(
                R.plurals.too_many_items_alert_message,
                MAX_GOODS_ALLOWED,
                MAX_GOODS_ALLOWED
        )

        dialog = VkAlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.too_many_items_alert_title)
            setMessage(errorMessage)
            setPositiveButton(R.string.change) { _, _ ->
                // Reopen the quantity dialog after a short delay
                postDelayed(
                        { showCustomQuantityDialog(good) },
                        SHOW_DIALOG_DELAY
                )
            }
        }.setOnDismissListener {
            // Unlike the quantity dialog, this listener clears the field unconditionally. The
            // quantity dialog is reopened SHOW_DIALOG_DELAY (500 ms) after the button press.
            dialog = null
        }.show()
    }

    private fun updateQuantity(good: Good, quantity: BigInteger) {
        // Compared as BigInteger so oversized input cannot overflow before the check. Example:
        // 1001 opens the error dialog, while 1000 reaches the presenter as the Int 1000.
        if (quantity > BigInteger.valueOf(MAX_GOODS_ALLOWED.toLong())) {
            showTooManyItemsErrorDialog(good)
        } else {
            presenter?.changeQuantity(good, quantity.toInt())
        }
    }

    /**
     * Stores the group id under the key that onCreate reads back.
     */
    class CartNavigator(
        groupId: Int,
    ) : Navigator(MarketCartFragment::class.java) {
        init {
            args.putInt(NavigatorKeys.GROUP_ID, groupId)
        }
    }

    class GridSpanSizeLookup(
        private val recycler: MarketCartRecycler,
        private val sizeProvider: AbstractPaginatedView.SpanSizeProvider,
        private val fragment: MarketCartFragment
    ) : GridLayoutManager.SpanSizeLookup() {
        /**
         * Example: with an adapter size of 5, position 4 gets both spans; positions 0 to 3 ask
         * sizeProvider, which here always returns 1.
         */
        override fun getSpanSize(position: Int) = if (position == fragment.adapter.size() - 1) {
            2
        } else {
            recycler.recyclerView.let { sizeProvider.getSpanSize(it.measuredWidth) }
        }
    }

    class EditorActionListener(
        private val editText: QuantityEditText,
        private val fragment: MarketCartFragment,
        postfix: String?,
        quantityText: String,
        private val good: Good
    ) : TextView.OnEditorActionListener {

        /**
         * Only the Done action is consumed. Returning false for any other action leaves it to the
         * default editor handling.
         */
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            var result = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val value = editText.getValue()
                // The value is taken before the dialog is dismissed, and the dismiss listener then
                // clears fragment.dialog.
                fragment.dialog?.dismiss()
                if (value != null) {
                    fragment.updateQuantity(good, value)
                }
                result = true
            }
            return result
        }
    }

    class KeyboardShowListener(
        private val editText: QuantityEditText
    ) : DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface) {
            // Waits for the dialog to be shown so the field can take focus and the soft keyboard
            // can open.
            KeyboardUtils.showKeyboard(editText)
        }
    }

    companion object {
        /**
         * Upper bound for one good's quantity. Larger values open the error dialog instead of
         * being sent to the presenter.
         */
        private const val MAX_GOODS_ALLOWED = 1000
        /**
         * Delay in milliseconds before the quantity dialog reopens from the error dialog's change
         * button.
         */
        private const val SHOW_DIALOG_DELAY: Long = 500
    }
}
