/*
 * Logs an always-sent tracker event each time a bookmarked item is opened, with the item's runtime
 * class name in the event name.
 */
package com.vk.fave

import com.vk.dto.newsfeed.entries.FaveEntry
import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker
import shared.models.fave.items.Favable

/** Tracks what is opened from the bookmarks. */
object FaveReporter {

    @JvmStatic
    fun reportOpen(entry: FaveEntry, item: Favable) {
        VkTracker.logEvent(Event("fave_open:${item.javaClass.simpleName}", Event.LogType.ALWAYS))
    }
}
