package com.vk.core.formatters

import android.content.Context
import android.text.format.DateUtils
import com.vtosters.lite.R

/** Tells whether someone is online, else when they were last ([lastSeen], ms; 0: unknown, nothing to tell). */
class OnlineFormatter(private val context: Context) {
    fun format(online: Boolean, lastSeen: Long): CharSequence = when {
        online -> context.getString(R.string.online)
        lastSeen > 0 -> context.getString(R.string.last_seen, DateUtils.getRelativeTimeSpanString(lastSeen))
        else -> ""
    }
}
