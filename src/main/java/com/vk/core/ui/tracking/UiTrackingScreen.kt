package com.vk.core.ui.tracking

import com.vk.log.L
import com.vk.stat.scheme.SchemeStat

/** A screen shown to the user, and the item it shows, for the statistics. */
class UiTrackingScreen(private val name: String) {

    private var item: SchemeStat.EventItem? = null

    fun setItem(item: SchemeStat.EventItem) {
        this.item = item
    }

    /** Writes the screen (and its item) to the log. */
    fun track() {
        L.log("Screen shown: $name${item?.let { " (${it.type} ${it.id})" }.orEmpty()}")
    }
}
