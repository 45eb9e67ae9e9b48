/*
 * Runs one event through the tracker: nothing happens when tracking is disabled, ALWAYS events go
 * straight to trackEvent, and other types are tracked only from the storage callback once a new
 * row is stored.
 */
package com.vk.metrics.eventtracking

import com.vk.metrics.eventtracking.Event.LogType

internal class LogEventAction(private val event: Event) : () -> Unit {
    override fun invoke() {
        if (!VkTracker.isEnabled()) {
            return
        }
        when (event.logType) {
            LogType.VERSION -> VkTracker.storage.logOncePerVersion(event) { VkTracker.trackEvent(event) }
            LogType.SESSION -> VkTracker.storage.logOncePerSession(event) { VkTracker.trackEvent(event) }
            LogType.DAY -> VkTracker.storage.logOncePerDay(event) { VkTracker.trackEvent(event) }
            LogType.ONCE -> VkTracker.storage.logOnce(event) { VkTracker.trackEvent(event) }
            LogType.ALWAYS -> VkTracker.trackEvent(event)
        }
    }

}
