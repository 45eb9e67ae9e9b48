package com.vk.core.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Dates: the calendar now, days ahead, and dates (epoch seconds) as text. */
object TimeUtils {

    @JvmStatic
    fun currentCalendar(): Calendar = Calendar.getInstance()

    /** The moment [days] days from now. */
    @JvmStatic
    fun daysFromNow(days: Int): Date = currentCalendar().apply { add(Calendar.DAY_OF_YEAR, days) }.time

    /** The day of [seconds] (epoch seconds), as "5 March", with the year when it is not this year's. */
    @JvmStatic
    fun formatDate(seconds: Int): String {
        val date = Calendar.getInstance().apply { timeInMillis = seconds * 1000L }
        val pattern = if (date[Calendar.YEAR] == currentCalendar()[Calendar.YEAR]) "d MMMM" else "d MMMM yyyy"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date.time)
    }

    /** The day and time of day of [seconds] (epoch seconds), as "5 March 18:30". */
    @JvmStatic
    fun formatTime(seconds: Int): String =
        formatDate(seconds) + " " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(seconds * 1000L))
}
