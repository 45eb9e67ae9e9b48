package com.vk.stories.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of a list that plays a block of stories: it stops while its screen is paused. */
abstract class StoriesBlockHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun pause()
    abstract fun resume()
}
