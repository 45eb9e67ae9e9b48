/*
 * Runs the pick-a-postpone-time flow for a post: showPostponeDialog seeds selectedDate and opens
 * an alert whose date and time labels open a calendar picker and a radial time picker, and the OK
 * button hands the result to the callback set by setOnDateSelected. Both picker listeners rebuild
 * a Calendar from selectedDate, accept it only if it lies after the current moment, and then
 * refresh the two labels. selectedDate and the label references are shared state, so the pickers
 * rely on showPostponeDialog having run first.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import android.app.FragmentManager
import android.content.Context
import android.widget.TextView
import com.fourmob.datetimepicker.date.CalendarDatePickerDialog
import com.fourmob.datetimepicker.time.RadialTimePickerDialog
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.drawable.VkUiDrawableHelper
import com.vk.core.util.TimeUtils
import com.vk.core.util.ToastUtils
import com.vtosters.lite.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PostingPostponeDelegate(
    private val context: Context,
    private val fragmentManager: FragmentManager,
) {

    companion object {

        /**
         * Shared by all instances; renders a 24-hour clock, so 9:05 in the evening shows as 21:05.
         */
        val timeFormat = SimpleDateFormat(
            "HH:mm",
            Locale.getDefault()
        )
    }

    /**
     * Fallback shown and returned whenever no time is given; lazy computes it once on first use,
     * so it does not move on later calls.
     */
    private val defaultDate by lazy { TimeUtils.daysFromNow(days = 1) }
    private var selectedDate: Date? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private val dateSetListener by lazy {
        // Only year, month and day change here; hour and minute come from selectedDate, so moving
        // a 14:30 choice to another day keeps 14:30. A result not after now is refused with a
        // toast and selectedDate stays as it was.
        CalendarDatePickerDialog.OnDateSetListener { dialog, year, month, day ->
            val cal = TimeUtils.currentCalendar().apply {
                time = selectedDate
                set(year, month, day)
            }
            if (isPostponeDateValid(cal)) {
                setSelectedDate(cal.time)
            } else {
                ToastUtils.showToast(R.string.toast_postpone_date_past)
            }
        }
    }

    private var onDateSelected: ((Date) -> Unit)? = null
    private val timeSetListener by lazy {
        // Keeps the day from selectedDate and replaces the clock part, zeroing seconds; picking a
        // time that has already passed today is refused with the same toast.
        RadialTimePickerDialog.OnTimeSetListener { _, hour, minute ->
            val cal = TimeUtils.currentCalendar().apply {
                time = selectedDate
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
            }
            if (isPostponeDateValid(cal)) {
                setSelectedDate(cal.time)
            } else {
                ToastUtils.showToast(R.string.toast_postpone_date_past)
            }
        }
    }

    private fun updateDateViews(time: Date?) {
        // A null time still shows defaultDate in the labels, even though selectedDate may then be
        // null.
        val dateToShow = time ?: defaultDate
        val dateString = buildString {
            // The epoch milliseconds are divided down to whole seconds and narrowed to Int before
            // formatting, e.g. 90000 ms becomes 90.
            append(
                TimeUtils.formatDate(
                    (dateToShow.time / 1000L).toInt()
                )
            )
            // Capitalize the first letter of the formatted date
            setCharAt(0, get(0).uppercaseChar())
        }
        // Safe calls let this run before showPostponeDialog has found the labels; in that case
        // only the stored date changes.
        dateView?.text = dateString
        timeView?.text = timeFormat.format(dateToShow)
    }

    private fun setSelectedDate(time: Date?) {
        selectedDate = time
        updateDateViews(time)
    }

    fun showPostponeDialog(time: Date?) {
        val dateToShow = time ?: defaultDate
        // From here on selectedDate is never null, so the pickers and the OK button always have a
        // value to start from.
        setSelectedDate(dateToShow)
        val builder = VkAlertDialog.Builder(context).apply {
            setTitle(R.string.posting_settings_postpone)
            // Reports whatever selectedDate holds when OK is pressed; nothing happens if no
            // callback was registered.
            setPositiveButton(R.string.ok) { _, _ ->
                onDateSelected?.invoke(selectedDate ?: defaultDate)
            }
            setNegativeButton(R.string.cancel, null)
            setView(R.layout.dialog_posting_settings_postpone)
        }
        val dialog = builder.show()

        // Labels are found by tag in the shown window, so this lookup has to follow show(); if a
        // tag is not found the label stays null and gets no click handler.
        val dateTextView = dialog.window?.decorView?.findViewWithTag<TextView>("posting_postpone_settings_date_text")
        dateTextView?.apply {
            background = VkUiDrawableHelper.createBackground(context)
            setOnClickListener { showDatePicker() }
        }
        this.dateView = dateTextView
        val timeTextView = dialog.window?.decorView?.findViewWithTag<TextView>("posting_postpone_settings_time_text")
        this.timeView = timeTextView
        timeTextView?.apply {
            background = VkUiDrawableHelper.createBackground(context)
            setOnClickListener { showTimePicker() }
        }
        // Fills the labels now that they are found; the earlier setSelectedDate call may have run
        // while they were unset or still pointed to an earlier dialog.
        updateDateViews(time)
    }

    private fun showDatePicker() {
        // min is the current moment and sets the lowest date offered; selected opens the calendar
        // on the chosen day.
        val min = Calendar.getInstance()
        val selected = Calendar.getInstance()
        selected.time = selectedDate
        CalendarDatePickerDialog
            .newInstance(
                dateSetListener,
                selected.get(Calendar.YEAR),
                selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH),
            )
            .apply {
                // Dates before today are not offered
                b(
                    min.get(Calendar.DAY_OF_MONTH),
                    min.get(Calendar.MONTH),
                    min.get(Calendar.YEAR)
                )
                a(context.getString(R.string.done))
                a(false)
            }
            .show(fragmentManager, CalendarDatePickerDialog::class.java.name)
    }

    private fun showTimePicker() {
        // Opens the picker at the selected hour and minute in 24-hour mode.
        val cal = Calendar.getInstance()
        cal.time = selectedDate
        RadialTimePickerDialog
            .newInstance(
                timeSetListener,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                true,
            )
            .apply {
                a(context.getString(R.string.done))
                a(false)
            }
            .show(fragmentManager, RadialTimePickerDialog::class.java.name)
    }

    /** A postponed post goes out later than now. */
    private fun isPostponeDateValid(calendar: Calendar) = calendar.timeInMillis > System.currentTimeMillis()

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    fun setOnDateSelected(onSelected: (Date) -> Unit) {
        onDateSelected = onSelected
    }
}
