/*
 * Robolectric tests of the market cart for group 1, built on MarketTest helpers such as
 * openFromLauncher, store, waitFor, latestDialog and startNext. Each test opens the cart from the
 * launcher and waits for its first good. It then acts through the quantity picker, dialogs, swipes
 * or the market event bus, and checks the visible rows and the server's stored cart at
 * "market_carts/1". Every test runs on a 360 × 1600 dp screen.
 */
package com.vk.market

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.vk.dto.common.Good
import com.vk.market.common.ui.QuantityEditText
import com.vtosters.lite.R
import common.core.market.events.MarketCartReloadEvent
import common.core.market.events.MarketEventBus
import common.core.market.events.MarketGoodChangedEvent
import common.core.market.events.MarketGoodRemovedEvent
import common.core.market.events.MarketGoodReplacedEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cart of group 1 (README's store: 2 mugs and a T-shirt), opened from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CartTest : MarketTest() {

    /**
     * The cart loads from the server asynchronously; "Mug" showing means the list is filled.
     */
    private fun openCart() = openFromLauncher(R.string.market_cart_screen).also { cart -> waitFor { cart.get().find("Mug") != null } }

    /**
     * The quantity stored for a good id in group 1's cart, or null once the good is gone.
     */
    private fun quantityInStore(id: Int) = store<JSONArray>("market_carts/1").let { items ->
        (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }?.getInt("quantity")
    }

    @Test
    fun goodsAreListedWithPricesAndTheTotal() {
        val cart = openCart().get()
        // Prices group thousands with a space; the total is 2 × 300 + 1 × 1500 = 2 100.
        listOf("Mug", "Colour: Red", "300 RUB", "2 pcs.", "T-shirt", "Size: M", "1 500 RUB", "1 pcs.", "Total: 2 100 RUB").forEach {
            cart.window.decorView.withText(it)
        }
        assertTrue(cart.findViewById<View>(R.id.bottom_layout).isShown)
        // With every good available, placing the order is enabled.
        assertTrue(cart.findViewById<View>(R.id.place_order).isEnabled)
    }

    @Test
    fun quantityChangesFromThePickerAndTheQuantityDialog() {
        val cart = openCart().get()
        cart.window.decorView.withText("2 pcs.").performClick()
        latestDialog.window!!.decorView.withText("3").performClick()
        waitFor { cart.find("3 pcs.") != null }
        // Picking 3 updates both the row and the server's cart.
        assertEquals(3, quantityInStore(1))

        cart.window.decorView.withText("3 pcs.").performClick()
        // The picker's "other quantity" line opens a dialog with a free input.
        latestDialog.window!!.decorView.withText(app.getString(R.string.market_cart_other_quantity)).performClick()
        var input = latestDialog.findViewById<QuantityEditText>(R.id.popup_new_product_input)
        // The input starts with the current quantity and its unit.
        assertEquals("3 pcs.", input.text.toString())
        input.setText("1001")
        latestDialog.findViewById<View>(R.id.popup_new_product_apply_btn).performClick()
        val alert = latestDialog as AlertDialog
        // 1001 is over the limit of 1000, so an alert explains instead of applying.
        alert.window!!.decorView.withText("You can order at most 1000 items of a good")
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After OK the input dialog is shown anew, so the input view is looked up again.
        waitFor { latestDialog.findViewById<View?>(R.id.popup_new_product_input) != null }
        input = latestDialog.findViewById(R.id.popup_new_product_input)
        input.setText("1000")
        // Done on the keyboard applies the value like the apply button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { cart.find("1000 pcs.") != null }
        assertEquals(1000, quantityInStore(1))
        // A valid quantity closes the input dialog.
        assertFalse(latestDialog.isShowing)
    }

    @Test
    fun goodsAreRemovedBySwipeOrPickerAndTheEmptyCartLeadsToTheCatalog() {
        val cart = openCart().get()
        // A row is the parent of its title view.
        val mugRow = cart.window.decorView.withText("Mug").parent as View
        val shirtRow = cart.window.decorView.withText("T-shirt").parent as View
        swipe(mugRow, -300f)
        assertTrue(mugRow.translationX < 0)
        swipe(shirtRow, -300f)
        // Swiping a second row closes the first, putting its translation back to 0.
        assertEquals(0f, mugRow.translationX)
        (shirtRow.parent as View).findViewById<View>(R.id.remove).performClick()
        // The remove action of the T-shirt row deletes it from the view and from the store.
        waitFor { cart.find("T-shirt") == null }
        assertNull(quantityInStore(2))
        // The bottom bar stays while a good remains.
        assertTrue(cart.findViewById<View>(R.id.bottom_layout).isShown)

        cart.window.decorView.withText("2 pcs.").performClick()
        // The picker also offers removal; it empties the cart here.
        latestDialog.window!!.decorView.withText(app.getString(R.string.market_cart_remove)).performClick()
        waitFor { cart.find(app.getString(R.string.market_cart_empty)) != null }
        assertEquals(0, store<JSONArray>("market_carts/1").length())
        // An empty cart shows its message and hides the order bar.
        assertFalse(cart.findViewById<View>(R.id.bottom_layout).isShown)

        cart.window.decorView.withText(app.getString(R.string.market_go_to_catalog)).performClick()
        // The empty cart's button opens the catalog, which lists the group's other goods.
        val catalog = startNext().get()
        waitFor { catalog.find("Badge") != null }
    }

    @Test
    fun anUnavailableGoodBlocksTheOrderAndIsMarkedOut() {
        // Good 3 is added to the stored cart before the cart opens.
        store<JSONArray>("market_carts/1").put(JSONObject().put("owner_id", -1).put("id", 3).put("quantity", 1))
        val cart = openCart().get()
        waitFor { cart.find("Poster") != null }
        // The added good leaves the total at 2 100, so it is not counted.
        cart.window.decorView.withText("Total: 2 100 RUB")
        assertFalse(cart.findViewById<View>(R.id.place_order).isEnabled)
        assertTrue(cart.findViewById<View>(R.id.cart_has_unavailable_goods_subtitle).isShown)
        // A lambda, so each call reads the label's current colour.
        val label = { cart.window.decorView.withText(app.getString(R.string.market_good_unavailable)).currentTextColor }
        assertEquals(ContextCompat.getColor(app, R.color.market_secondary_text), label())
        cart.findViewById<View>(R.id.disabled_place_order_click).performClick()
        // Tapping over the disabled order button highlights the unavailable mark.
        waitFor { label() == ContextCompat.getColor(app, R.color.market_highlight) }
    }

    @Test
    fun marketEventsOfTheGroupReachTheCartWhileItIsCovered() {
        // The controller is kept so the cart can be paused and resumed.
        val controller = openCart()
        val cart = controller.get()
        val bus = MarketEventBus.instance
        // Paused, the cart is covered but still receives bus events.
        controller.pause()
        // This event is for group 2, so its quantity of 9 never shows (checked below).
        bus.publish(MarketGoodChangedEvent(2, good(1, "Mug"), good(1, "Mug", 9)))
        bus.publish(MarketGoodChangedEvent(1, good(1, "Mug"), good(1, "Mug", 5)))
        bus.publish(MarketGoodReplacedEvent(1, good(2, "T-shirt"), good(2, "T-shirt L")))
        bus.publish(MarketGoodChangedEvent(1, good(4, "Badge"), good(4, "Badge", 3)))
        // Group 1's events apply: the Mug at 5, the T-shirt replaced and the Badge shown at 3.
        waitFor { cart.find("5 pcs.") != null && cart.find("T-shirt L") != null && cart.find("3 pcs.") != null }
        assertNull(cart.find("9 pcs."))

        bus.publish(MarketGoodRemovedEvent(1, good(1, "Mug")))
        waitFor { cart.find("Mug") == null }
        // The stored cart is replaced, under the store's lock, by 7 Badges only; the reload event
        // makes the cart fetch it.
        synchronized(server.store) { store<JSONObject>("market_carts").put("1", JSONArray().put(JSONObject().put("owner_id", -1).put("id", 4).put("quantity", 7))) }
        bus.publish(MarketCartReloadEvent(1))
        waitFor { cart.find("7 pcs.") != null && cart.find("T-shirt L") == null }

        controller.resume()
        bus.publish(MarketGoodRemovedEvent(1, good(4, "Badge")))
        waitFor { true }
        // After resume the removal event no longer changes the list: the Badge stays.
        assertTrue(cart.find("Badge") is TextView)
    }

    /**
     * Goods get owner_id -1, as the stored cart rows do, and a RUB price currency.
     */
    private fun good(id: Int, title: String, quantity: Int = 1) = Good().also {
        it.id = id
        it.owner_id = -1
        it.title = title
        it.quantity = quantity
        it.price_currency_name = "RUB"
    }

    /**
     * Only down and up are sent, 10 ms apart, with no move events; for -300 the finger lifts at x
     * = 100.
     */
    private fun swipe(view: View, distance: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 400f + distance, 10f, 0))
    }
}
