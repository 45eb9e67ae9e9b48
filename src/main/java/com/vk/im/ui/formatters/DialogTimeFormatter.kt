/*
 * Formats message times for a dialogs list into a caller-supplied StringBuffer, choosing one of
 * four localized patterns by comparing the target time with local midnight of the current server
 * time, and formats a last-seen time with a leading separator. The calendars, Date and
 * FieldPosition are reused on every call, and the lazies use no locking, so calls must not overlap
 * across threads.
 */
package com.vk.im.ui.formatters

import android.annotation.SuppressLint
import android.content.Context
import com.vk.core.formatters.TimeAgoFormatter
import com.vk.core.network.TimeProvider
import com.vk.im.ui.R
import java.text.DateFormatSymbols
import java.text.FieldPosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("SimpleDateFormat")
class DialogTimeFormatter(context: Context) {
    private val targetCalendar = lazy(LazyThreadSafetyMode.NONE) { Calendar.getInstance() }
    private val date = Date()
    private val todayCalendar = lazy(LazyThreadSafetyMode.NONE) { Calendar.getInstance() }
    private val fieldPosition = FieldPosition(0)

    /**
     * Month names are replaced with the short names from resources, and all four patterns share
     * these symbols.
     */
    private val symbols =
        DateFormatSymbols().apply { setMonths(context.resources.getStringArray(R.array.months_short)) }

    private val formatToday =
        lazy(LazyThreadSafetyMode.NONE) {
            SimpleDateFormat(
                context.getString(R.string.vkim_dialogs_list_time_today),
                symbols
            )
        }

    private val formatYesterday =
        lazy(LazyThreadSafetyMode.NONE) {
            SimpleDateFormat(
                context.getString(R.string.vkim_dialogs_list_time_yesterday),
                symbols
            )
        }

    private val formatIgnoreYear =
        lazy(LazyThreadSafetyMode.NONE) {
            SimpleDateFormat(
                context.getString(R.string.vkim_dialogs_list_time_this_year),
                symbols
            )
        }

    private val formatWithYear =
        lazy(LazyThreadSafetyMode.NONE) {
            SimpleDateFormat(
                context.getString(R.string.vkim_dialogs_list_time_etc),
                symbols
            )
        }

    /**
     * Appends to dst without clearing it, because SimpleDateFormat.format adds to the end of the
     * buffer.
     */
    fun formatDialogTime(serverTime: Long, dst: StringBuffer) {
        require(serverTime >= 0) { "serverTime must be >= 0. Given: $serverTime" }

        val clientTimeNowMls = TimeProvider.toClientTime(serverTime)
        val serverTimeNowMls = TimeProvider.currentServerTime()

        // format updates the shared FieldPosition, so it is reset before each call.
        fieldPosition.beginIndex = 0
        fieldPosition.endIndex = 0

        val targetCalendar = targetCalendar.value
        val todayCalendar = todayCalendar.value

        targetCalendar.timeInMillis = clientTimeNowMls
        date.time = clientTimeNowMls

        // Truncate "today" to local midnight
        todayCalendar.timeInMillis = serverTimeNowMls
        todayCalendar[Calendar.HOUR_OF_DAY] = 0
        todayCalendar[Calendar.MINUTE] = 0
        todayCalendar[Calendar.SECOND] = 0
        todayCalendar[Calendar.MILLISECOND] = 0

        // The check is strict, so a time exactly at midnight counts as yesterday; isYesterday is
        // only reached when isToday fails, so it covers the 24 hours before midnight.
        val isToday = clientTimeNowMls > todayCalendar.timeInMillis
        val isYesterday = clientTimeNowMls > todayCalendar.timeInMillis - ONE_DAY_MILLIS
        // Truncating to midnight keeps the year unchanged, so this compares calendar years.
        val isSameYear = targetCalendar[Calendar.YEAR] == todayCalendar[Calendar.YEAR]

        when {
            isToday -> formatToday.value.format(date, dst, fieldPosition)
            isYesterday -> formatYesterday.value.format(date, dst, fieldPosition)
            isSameYear -> formatIgnoreYear.value.format(date, dst, fieldPosition)
            else -> formatWithYear.value.format(date, dst, fieldPosition)
        }
    }

    fun formatLastSeen(lastSeen: Long, dst: StringBuffer) {
        require(lastSeen >= 0) { "lastSeen must be >= 0. Given: $lastSeen" }

        // Unlike formatDialogTime, this clears dst first, so the check below sees only the
        // formatter's output.
        dst.setLength(0)
        TimeAgoFormatter.formatDisplayTime(lastSeen, dst)
        val hasText = dst.isNotEmpty()
        // The separator is added only when text was produced, so an empty result stays empty.
        if (hasText) {
            dst.insert(0, " · ")
        }
    }

    companion object {
        /**
         * This is 86,400,000 ms, used as the width of the yesterday window.
         */
        private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
    }
}
