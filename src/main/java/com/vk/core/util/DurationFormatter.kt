package com.vk.core.util

import android.content.Context
import android.text.format.DateUtils

/** Durations as a clock shows them ("1:05"). */
class DurationFormatter(private val context: Context) {
    fun format(seconds: Int): String = DateUtils.formatElapsedTime(seconds.toLong())
}
