package com.vk.music.format

import android.content.Context
import android.text.format.DateUtils
import com.vtosters.lite.R

object PodcastFormatter {
    /** An episode's length, or once listened to, the time listened and the time left. */
    @JvmStatic
    fun formatProgress(context: Context, durationMs: Long, positionMs: Long): CharSequence =
        if (positionMs <= 0) DateUtils.formatElapsedTime(durationMs / 1000)
        else context.getString(R.string.podcast_progress, DateUtils.formatElapsedTime(positionMs / 1000),
            DateUtils.formatElapsedTime(Math.max(0, durationMs - positionMs) / 1000))
}
