/*
 * Robolectric tests of the checkout form for group 1, opened by placing the order from the cart.
 * RxJava's computation scheduler is replaced by a TestScheduler before any screen opens, so
 * delayed saves run only when a test advances it; the handler is reset after each test. Fields are
 * found by their view tag, choices are made by clicking a field and picking an item in its
 * AlertDialog list, and results are read from the store under "market_order_settings/1" and
 * "market_orders".
 */
package com.vk.market

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.vtosters.lite.FragmentHostActivity
import com.vtosters.lite.R
import com.vtosters.lite.auth.VKAccountManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The checkout of group 1's cart, opened from the cart (README's store: pickup asks for a name and a payment way). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CheckoutTest : MarketTest() {

    /**
     * A getter, so the string is read from resources when used.
     */
    private val fieldRequired get() = app.getString(R.string.market_field_required)

    /** The clock of the delayed saves. */
    private val time = TestScheduler()

    /**
     * Reset so the test scheduler does not carry over to other tests.
     */
    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /** The cart, and the checkout opened over it with its form loaded. */
    private fun openCheckout(): Pair<ActivityController<FragmentHostActivity>, FragmentHostActivity> {
        // Set before the screens open, so schedulers they take from RxJava are the test clock.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        val cart = openFromLauncher(R.string.market_cart_screen)
        waitFor { cart.get().find("Mug") != null }
        cart.get().findViewById<View>(R.id.place_order).performClick()
        // The cart is paused while the checkout covers it; the first test resumes it.
        cart.pause()
        val checkout = startNext().get()
        // The form is loaded once the name field exists.
        waitFor { checkout.input("name") != null }
        return cart to checkout
    }

    private fun FragmentActivity.input(prompt: String): TextView? = window.decorView.findViewWithTag(prompt)

    private fun FragmentActivity.choose(prompt: String, option: String) {
        input(prompt)!!.performClick()
        val list = (latestDialog as AlertDialog).listView
        // The item whose adapter value equals the option text is clicked; first throws if none
        // matches.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == option }, 0)
    }

    private fun values() = store<JSONObject>("market_order_settings/1/values")

    @Test
    fun theOrderIsPlacedFromTheFormAndTheCartEmpties() {
        val (cart, checkout) = openCheckout()
        (checkout.input("name") as EditText).setText("Ivan")
        // The shown option "Cash on delivery" is stored as "cash" (checked below).
        checkout.choose("payment", "Cash on delivery")
        checkout.findViewById<View>(R.id.place_order).performClick()
        // Waits for both the stored order and the checkout finishing.
        waitFor { store<JSONArray>("market_orders").length() == 1 && checkout.isFinishing }
        val order = store<JSONObject>("market_orders/0")
        assertEquals(listOf("Mug", "T-shirt"), order.getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it).getString("title") } })
        // 2100 = 2 × 300 + 1500, the cart's total.
        assertEquals(2100, order.getInt("total_price"))
        assertEquals(mapOf("name" to "Ivan", "payment" to "cash"), values().let { v -> v.keys().asSequence().associateWith { v.getString(it) } })
        assertEquals(app.getString(R.string.market_order_created), ShadowToast.getTextOfLatestToast())
        // Placing the order empties group 1's cart on the server.
        assertEquals(0, store<JSONArray>("market_carts/1").length())

        cart.resume()
        // On resume the cart reloads and shows itself empty.
        waitFor { cart.get().find(app.getString(R.string.market_cart_empty)) != null }
        assertFalse(cart.get().findViewById<View>(R.id.bottom_layout).isShown)
        // The current account is marked as having market orders.
        assertTrue(VKAccountManager.getCurrent().hasMarketOrders())
    }

    @Test
    fun aFieldLeftInvalidStopsTheOrderWithItsError() {
        val checkout = openCheckout().second
        checkout.choose("delivery", "Courier")
        waitFor { checkout.input("city") != null }
        // Choosing Courier stores its delivery id and adds the city field.
        assertEquals("courier", store<String>("market_order_settings/1/delivery_id"))
        checkout.input("city")!!.performClick()
        latestDialog.cancel()
        // Cancelling the city picker without a pick marks the field required.
        waitFor { checkout.input("city")!!.error == fieldRequired }

        checkout.findViewById<View>(R.id.place_order).performClick()
        assertEquals(fieldRequired, checkout.input("name")!!.error)
        // The first invalid field gets its error and the focus.
        assertTrue(checkout.input("name")!!.hasFocus())
        // The floor field is optional, so it gets no error.
        assertNull(checkout.input("floor")!!.error)

        (checkout.input("name") as EditText).setText("Ivan")
        checkout.choose("city", "Kazan")
        // The city "Kazan" is saved as the value "2".
        waitFor { values().optString("city") == "2" }
        assertNull(checkout.input("city")!!.error)
        (checkout.input("address") as EditText).setText("Lenina 1")
        checkout.choose("payment", "Card on delivery")
        // Field 3 becomes required on the server only, so the form passes locally and the server
        // rejects the order.
        synchronized(server.store) { store<JSONObject>("market_order_settings/1/fields/3").put("required", true) }
        checkout.findViewById<View>(R.id.place_order).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.market_checkout_address_error) }
        assertEquals(0, store<JSONArray>("market_orders").length())
        // No order is stored, but the address was saved.
        assertEquals("Lenina 1", values().getString("address"))
        // Another error 100 is shown too.
        synchronized(server.store) { store<JSONObject>("market_carts").put("1", JSONArray()) }
        checkout.findViewById<View>(R.id.place_order).performClick()
        // An emptied server cart makes the order fail with the general checkout error.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.market_checkout_error) }
    }

    @Test
    fun editsAreSavedTwoSecondsAfterTheLastAndAFailedSaveIsUndone() {
        val checkout = openCheckout().second
        val name = checkout.input("name") as EditText
        // Each edit is followed by losing focus; 1500 ms after it nothing is saved, and the second
        // edit starts the delay again.
        for (text in listOf("Iva", "Ivan")) {
            name.requestFocus()
            name.setText(text)
            name.clearFocus()
            time.advanceTimeBy(1500, TimeUnit.MILLISECONDS)
            waitFor { true }
            assertFalse(values().has("name"))
        }
        time.advanceTimeBy(500, TimeUnit.MILLISECONDS)
        // 1500 + 500 = 2000 ms after the last edit, so only "Ivan" is saved.
        waitFor { values().optString("name") == "Ivan" }

        // Without the group's settings on the server, the next save fails.
        synchronized(server.store) { store<JSONObject>("market_order_settings").remove("1") }
        checkout.choose("delivery", "Courier")
        assertEquals("Courier", checkout.input("delivery")!!.text.toString())
        // The choice shows at once and goes back to Pickup when the save fails, with the error
        // toast.
        waitFor { checkout.input("delivery")!!.text.toString() == "Pickup" }
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.market_checkout_error) }
    }
}
