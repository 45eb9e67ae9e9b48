package com.vk.libvideo

import com.vk.metrics.eventtracking.Event
import com.vk.metrics.eventtracking.VkTracker

/** Playback statistics: the video's first start and its stops go to the app's event tracker. */
open class VideoTracker {

    open fun onPlaybackStarted() = VkTracker.trackEvent(Event("video_playback_started", Event.LogType.ALWAYS))

    open fun onPlaybackStopped() = VkTracker.trackEvent(Event("video_playback_stopped", Event.LogType.ALWAYS))
}
