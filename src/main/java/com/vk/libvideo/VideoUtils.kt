/*
 * Turns a video's duration, passed to DateUtils as seconds, into elapsed-time text, e.g. 3725
 * gives 1:02:05.
 */
package com.vk.libvideo

import android.content.Context
import android.text.format.DateUtils
import com.vk.dto.common.VideoFile

object VideoUtils {
    /** A video's length ("3:25"). */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun formatDuration(context: Context, video: VideoFile): CharSequence = DateUtils.formatElapsedTime(video.duration.toLong())
}
