package com.vk.core.formatters

import android.text.format.DateUtils
import android.text.format.Formatter
import com.vk.core.util.AppContextHolder

/** Sizes of files as people read them ("1.2 MB"). */
object FileSizeFormatter {
    @JvmStatic
    fun format(size: Long): String = Formatter.formatShortFileSize(AppContextHolder.context, size)
}

/** How long ago a time (ms) was ("5 minutes ago"). */
object TimeAgoFormatter {
    @JvmStatic
    fun formatDisplayTime(time: Long, dst: StringBuffer) {
        dst.append(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS))
    }
}
