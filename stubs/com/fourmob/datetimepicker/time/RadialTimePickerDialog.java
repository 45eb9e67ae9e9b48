package com.fourmob.datetimepicker.time;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for the time picker library (outside code not served here): the members the app calls, handing on to
 * Android's TimePickerDialog.
 */
public class RadialTimePickerDialog {

    /** The time picked: the hour of the day (0-23) and the minute. */
    public interface OnTimeSetListener {
        void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24Hour;
    private String doneText;
    private boolean dark;

    public static RadialTimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        RadialTimePickerDialog dialog = new RadialTimePickerDialog();
        dialog.listener = listener;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        dialog.is24Hour = is24HourMode;
        return dialog;
    }

    /** The text of the button that picks the time. */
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
        TimePickerDialog dialog = new TimePickerDialog(activity,
                dark ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog,
                (view, h, m) -> listener.onTimeSet(this, h, m), hour, minute, is24Hour);
        if (doneText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, doneText, dialog);
        }
        return dialog;
    }

    /** The dialog fragment that shows the picker. */
    public static class Host extends DialogFragment {
        private RadialTimePickerDialog picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return picker.createDialog(getActivity());
        }
    }
}
