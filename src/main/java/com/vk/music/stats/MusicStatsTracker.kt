package com.vk.music.stats

import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker
import com.vk.music.common.MusicPlaybackLaunchContext

/** The music subscription's statistics: the offer shown, what the user did with it, and its outcome. */
interface MusicStatsTracker {
    /** The "learn more" link of the pause popup was opened. */
    fun a()

    /** The subscription offer was shown, from [source]. */
    fun a(source: String, launchContext: MusicPlaybackLaunchContext)

    /** The purchase ended with [result]. */
    fun a(source: String, result: String)

    /** The user did [action] on the offer. */
    fun b(source: String, action: String)

    /** The offer's second page was seen. */
    fun b(source: String)
}

/** Tracks each statistic as an event of the app's tracker. */
class MusicStatsTrackerImpl : MusicStatsTracker {
    override fun a() = track("music_subscription_link")
    override fun a(source: String, launchContext: MusicPlaybackLaunchContext) = track("music_subscription_show:$source:${launchContext.source}")
    override fun a(source: String, result: String) = track("music_subscription_result:$source:$result")
    override fun b(source: String, action: String) = track("music_subscription_action:$source:$action")
    override fun b(source: String) = track("music_subscription_page:$source")

    private fun track(name: String) = VkTracker.logEvent(Event(name, Event.LogType.ALWAYS))
}
