package com.vk.newsfeed.holders.poster

import android.view.View
import com.vk.common.view.scroll.CommonScrollListener
import com.vk.newsfeed.holders.BaseNewsEntryHolder

/** A row that shows a poster (a text on a picture) that moves a little as the list scrolls and the device turns. */
abstract class PosterHolder(view: View) : BaseNewsEntryHolder(view), CommonScrollListener {
    abstract fun onRotation(up: Float, right: Float)
}
