package com.vk.metrics.eventtracking

import com.vk.log.L

/** The app's tracker: here only what the messenger engine reports to it. */
object VkTracker {
    fun logException(error: Throwable) = L.error(error)
}
