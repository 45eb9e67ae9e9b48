/*
 * Builds the subscription offer as one vertical layout: a swipeable pager of text pages above a
 * subscribe button and a decline button. The page order comes from the source given to the
 * factory. The pager's adapter makes one plain text view per page. The caller's callbacks receive
 * the subscribe, decline and page-change events, and nothing is kept between calls, so each call
 * to create builds a fresh view tree.
 */
package com.vk.music.subscription

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.vk.core.util.Screen
import com.vk.dto.common.data.Subscription
import com.vtosters.lite.R

/** The offer of the music subscription: its pages (the one about [source] first) and its subscribe and decline buttons. */
class MusicBuySubscriptionPageViewFactory(private val source: String) {

    fun create(context: Context, onSubscribe: (Subscription) -> Unit, onDecline: View.OnClickListener, onPageSelected: ViewPager.OnPageChangeListener?): View {
        // There are two pages. Only when source is exactly "background" does the background page
        // stay first; for any other source, such as "offline", the list is reversed and the
        // offline page leads.
        val pages = listOf(R.string.music_subscription_page_background, R.string.music_subscription_page_offline)
            .let { if (source == "background") it else it.reversed() }
        val pager = ViewPager(context)
        // A ViewPager saves and restores its current page with the hierarchy's state only when it
        // has an id.
        pager.id = R.id.music_subscription_pages
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size
            // instantiateItem returns the page's view itself as its key, so an identity check
            // matches a view to its page.
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int) =
                TextView(context).apply { setText(pages[position]); container.addView(this) }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        // With null, page changes are not reported to anyone.
        onPageSelected?.let { pager.addOnPageChangeListener(it) }
        val subscribe = Button(context)
        subscribe.id = R.id.music_subscription_subscribe
        subscribe.setText(R.string.music_subscription_subscribe)
        // Each tap hands the caller a new Subscription for the fixed product id.
        subscribe.setOnClickListener { onSubscribe(Subscription(PRODUCT_ID)) }
        val decline = Button(context)
        decline.setText(R.string.music_subscription_continue_free)
        decline.setOnClickListener(onDecline)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The pager takes the full width and a fixed height of 160 dp; the two buttons follow
            // it in order with default sizes.
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Screen.dp(160)))
            addView(subscribe)
            addView(decline)
        }
    }

    companion object {
        /** The store's product of the music subscription. */
        const val PRODUCT_ID = "music_subscription"
    }
}
