package com.fourmob.datetimepicker.date;

import android.app.DatePickerDialog;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Stand-in for the date picker library (outside code not served here): the members the app calls, handing on to
 * Android's DatePickerDialog.
 */
public class CalendarDatePickerDialog {

    /** The date picked; the month counts from 0, as Calendar's. */
    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private long minDate = -1;
    private String doneText;
    private boolean dark;

    public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /** The first day that may be picked. */
    public void b(int dayOfMonth, int monthOfYear, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        minDate = calendar.getTimeInMillis();
    }

    /** The text of the button that picks the date. */
    public void a(String doneText) {
        this.doneText = doneText;
    }

    public void a(boolean dark) {
        this.dark = dark;
    }

    /** Shows the picker in a dialog fragment of {@code manager}. */
    public void show(FragmentManager manager, String tag) {
        Host host = new Host();
        host.picker = this;
        host.show(manager, tag);
    }

    private Dialog createDialog(Activity activity) {
        DatePickerDialog dialog = new DatePickerDialog(activity,
                dark ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog,
                (view, y, m, d) -> listener.onDateSet(this, y, m, d), year, month, day);
        if (minDate >= 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        return dialog;
    }

    /** The dialog fragment that shows the picker. */
    public static class Host extends DialogFragment {
        private CalendarDatePickerDialog picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return picker.createDialog(getActivity());
        }
    }
}
