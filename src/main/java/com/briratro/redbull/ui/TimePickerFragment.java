/*
 * Each time the dialog is built, it reads the start time from the arguments and wraps the current
 * listener fields in delegating callbacks. Because the callbacks read the fields only when a tap
 * or cancel happens, a listener set after the dialog was built still receives the result.
 */
package com.briratro.redbull.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker opened at the "hour" and "minute" of its arguments. The chosen time goes to the
 * listener set with setListener, a cancel to the one set with setCancelListener. Listeners are not
 * saved with the fragment, so the owner sets them again after a recreation.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * An empty public constructor is needed so the system can recreate the fragment; any settings
     * therefore travel in the arguments Bundle.
     */
    public TimePickerFragment() {
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments open the picker at 00:00, and a missing "hour" or "minute" key also
        // gives 0 from getInt.
        int hour = args != null ? args.getInt("hour") : 0;
        int minute = args != null ? args.getInt("minute") : 0;
        // The inner listener looks up the listener field at the moment of the tap, and does
        // nothing when none is set.
        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (listener != null) {
                    listener.onTimeSet(view, hourOfDay, minute);
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super.onCancel runs first, and then the owner's cancel listener, if one is set.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
