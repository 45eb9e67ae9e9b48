package com.vk.extensions

import androidx.recyclerview.widget.RecyclerView
import com.vk.core.ui.CardItemDecorator
import com.vk.core.util.Screen
import com.vk.lists.RecyclerPaginatedView

/**
 * Puts the card decorator that [factory] makes (for the list, and whether the screen is a tablet's) in place of the
 * list's current one; none without a factory.
 */
fun RecyclerPaginatedView.applyCardItemDecorator(factory: ((RecyclerView, Boolean) -> CardItemDecorator)?): CardItemDecorator? {
    for (i in recyclerView.itemDecorationCount - 1 downTo 0) {
        if (recyclerView.getItemDecorationAt(i) is CardItemDecorator) recyclerView.removeItemDecorationAt(i)
    }
    return factory?.invoke(recyclerView, Screen.isTablet(context))?.also { recyclerView.addItemDecoration(it) }
}
