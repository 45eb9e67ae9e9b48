/*
 * Robolectric tests of a sheet listing the user's saved goods, opened from a launcher entry. Tests
 * fill "market_goods" and "fave_goods" under the store's lock before opening. openPicker waits
 * until the list holds the expected count and its last row is laid out, which the very tall screen
 * makes possible. Row 0 is a header; a pick on a good or on the header starts the next screen,
 * taken with startNext.
 */
package com.vk.market

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vtosters.lite.MainActivity
import com.vtosters.lite.R
import com.vtosters.lite.auth.VKAccountManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The saved goods picker, a sheet opened from the launcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp")
class GoodsPickerTest : MarketTest() {

    /** The sheet's list, once it holds [count] rows. */
    private fun openPicker(count: Int): RecyclerView {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        launcher.window.decorView.withText(app.getString(R.string.market_goods_picker_screen)).performClick()
        // The sheet's list is the first RecyclerView in the latest dialog's views.
        val list = latestDialog.window!!.decorView.find { it is RecyclerView } as RecyclerView
        // Both the count and the last visible position must match, so all pages are loaded and
        // laid out.
        waitFor { list.adapter!!.itemCount == count && (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() == count - 1 }
        return list
    }

    @Test
    fun savedGoodsComePageByPageUnderTheHeaderAndAPickOpensTheGood() {
        // The store is written under its lock, as other tests here do.
        synchronized(server.store) {
            val fave = JSONArray()
            // 25 goods, ids 100 to 124 titled "Good 0" to "Good 24", all saved.
            for (i in 0 until 25) {
                store<JSONArray>("market_goods").put(JSONObject().put("id", 100 + i).put("owner_id", -1).put("title", "Good $i").put("price", i))
                fave.put(JSONObject().put("owner_id", -1).put("id", 100 + i))
            }
            server.store.put("fave_goods", fave)
        }
        // 26 rows are the header plus 25 goods.
        val list = openPicker(26)
        for (i in 0 until list.childCount) {
            val position = list.getChildAdapterPosition(list.getChildAt(i))
            // The header row has no title view and is itself the TextView.
            val text = (list.getChildAt(i).findViewById(R.id.title) ?: list.getChildAt(i)) as TextView
            // Position p after the header shows "Good p-1".
            assertEquals(if (position == 0) app.getString(R.string.market_picker_header) else "Good ${position - 1}", text.text.toString())
        }
        val sheet = latestDialog
        (sheet.window!!.decorView.withText("Good 24").parent.parent as View).performClick()
        val good = startNext().get()
        // Picking a good opens its screen and closes the sheet.
        waitFor { good.find("Good 24") != null && !sheet.isShowing }
    }

    @Test
    fun theHeaderOpensTheUsersGoodsAndCancellingClosesTheSheet() {
        // Account 5 owns the goods the header leads to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(VKAccountManager.ACCOUNT_UID, 5).commit()
        synchronized(server.store) { store<JSONArray>("market_goods").put(JSONObject().put("id", 1).put("owner_id", 5).put("title", "Lamp")) }
        // Four rows: the header plus the goods the base store has saved.
        openPicker(4)
        val sheet = latestDialog
        sheet.window!!.decorView.withText(app.getString(R.string.market_picker_header)).performClick()
        val market = startNext().get()
        // The header opens the user's goods, where the Lamp added above appears.
        waitFor { market.find("Lamp") != null }

        sheet.cancel()
        waitFor { !sheet.isShowing }
        // startNext already took the header's intent, so cancelling starts nothing new.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(sheet.isShowing)
    }
}
