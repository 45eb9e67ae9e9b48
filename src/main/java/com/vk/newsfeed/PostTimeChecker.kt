package com.vk.newsfeed

import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker
import com.vk.newsfeed.contracts.EntriesListContract
import com.vk.newsfeed.holders.BaseNewsEntryHolder
import com.vk.log.L

/**
 * Measures how long each entry of a list stays on screen: each check notes the entries shown and when they came;
 * an entry that has left (or every one, on [stop]) is tracked as "view_post_time" with its time.
 */
class PostTimeChecker(private val recyclerView: RecyclerView, private val presenter: EntriesListContract) {

    private val shownSince = LinkedHashMap<NewsEntry, Long>()

    fun onEntryShown(entry: NewsEntry, time: Long) {
        if (entry !in shownSince) shownSince[entry] = time
    }

    fun check() {
        val now = System.currentTimeMillis()
        val visible = (0 until recyclerView.childCount).mapNotNull {
            (recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) as? BaseNewsEntryHolder)?.getNewsEntry()
        }.toSet()
        visible.forEach { onEntryShown(it, now) }
        shownSince.keys.filter { it !in visible }.forEach { report(it, now) }
    }

    fun stop() {
        val now = System.currentTimeMillis()
        shownSince.keys.toList().forEach { report(it, now) }
    }

    private fun report(entry: NewsEntry, now: Long) {
        val since = shownSince.remove(entry) ?: return
        VkTracker.logEvent(Event("view_post_time:${presenter.getReferrer()}:${now - since}", Event.LogType.ALWAYS))
    }

    /** Writes the entries on screen and their times to the log (the debug overlay). */
    fun updateDebugOverlay() {
        val now = System.currentTimeMillis()
        L.debug(shownSince.entries.joinToString { "${it.key.getType()}: ${now - it.value} ms" })
    }
}
