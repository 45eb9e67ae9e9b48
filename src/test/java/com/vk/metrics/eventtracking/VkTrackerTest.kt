package com.vk.metrics.eventtracking

import android.preference.PreferenceManager
import com.vk.libvideo.VideoTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The tracker the app starts: each event is tracked as often as its log type says. */
@RunWith(RobolectricTestRunner::class)
class VkTrackerTest {

    private val types = Event.LogType.values()

    /** Logs one event of each type twice, and returns how many times each was tracked, by type. */
    private fun logTwice(): List<Int> {
        val before = types.map { tracked(it) }
        repeat(2) { types.forEach { VkTracker.logEvent(Event(it.name, it)) } }
        // Each event runs on the tracker's thread, then its check on the storage's (the same) thread.
        repeat(2) { VkTracker.executor.submit {}.get() }
        return types.mapIndexed { i, type -> tracked(type) - before[i] }
    }

    private fun tracked(type: Event.LogType) =
        ShadowLog.getLogsForTag("vk").count { it.msg == "Tracked event: ${type.name}" }

    @Test
    fun eachLogTypeIsTrackedAsOftenAsItSays() {
        // VERSION, SESSION, DAY, ONCE, ALWAYS
        assertEquals(listOf(1, 1, 1, 1, 2), logTwice())
        val app = RuntimeEnvironment.getApplication()
        VkTracker.init(app, 0, "1.0")
        assertEquals("a new session", listOf(0, 1, 0, 0, 2), logTwice())
        VkTracker.init(app, 0, "1.1")
        assertEquals("a new app version", listOf(1, 1, 0, 0, 2), logTwice())
        VkTracker.init(app, 7, "1.1")
        assertEquals("another user", listOf(1, 1, 1, 1, 2), logTwice())
    }

    @Test
    fun nothingIsTrackedWhileTrackingIsOff() {
        val settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        settings.edit().putBoolean(VkTracker.ENABLED_SETTING, false).commit()
        assertEquals(listOf(0, 0, 0, 0, 0), logTwice())
        VideoTracker().onPlaybackStarted()
        assertEquals(0, ShadowLog.getLogsForTag("vk").count { it.msg == "Tracked event: video_playback_started" })
        settings.edit().putBoolean(VkTracker.ENABLED_SETTING, true).commit()
        assertEquals(listOf(1, 1, 1, 1, 2), logTwice())
    }
}
