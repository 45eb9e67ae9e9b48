package com.vk.metrics.eventtracking

import android.content.Context
import android.preference.PreferenceManager
import com.vk.core.util.AppContextHolder
import com.vk.log.L
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's event tracker. The Application starts it with the signed-in user and the app version; events are
 * logged in order on one worker thread, and each is tracked as often as its [Event.LogType] allows. The analytics
 * service it would send them to can't be had here: a tracked event is written to the log.
 */
object VkTracker {

    /** The setting that turns tracking off. */
    const val ENABLED_SETTING = "tracker_enabled"

    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    internal lateinit var storage: EventsStorage

    /** Starts a session for [userId] on [appVersion]. */
    fun init(context: Context, userId: Int, appVersion: String) {
        storage = EventsStorage(context, userId, appVersion, executor)
    }

    fun isEnabled(): Boolean = ::storage.isInitialized &&
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getBoolean(ENABLED_SETTING, true)

    /** Queues [event]; it is tracked unless its log type has already let it through, or tracking is off. */
    fun logEvent(event: Event) {
        executor.execute { LogEventAction(event).invoke() }
    }

    /** Tracks [event] now, unless tracking is off. */
    fun trackEvent(event: Event) {
        if (isEnabled()) L.log("Tracked event: ${event.name}")
    }

    fun logException(e: Throwable) {
        L.error("Tracked exception", e)
    }
}
