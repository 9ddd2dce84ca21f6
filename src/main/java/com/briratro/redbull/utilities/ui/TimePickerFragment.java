/*
 * Opens a time picker preset from its arguments and posts the chosen time over the default
 * EventBus. The event is tagged with the title, so subscribers know which setting it belongs to.
 */
package com.briratro.redbull.utilities.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.briratro.redbull.eventbus.TimePickerFragmentTimeSetEvent;

import de.greenrobot.event.EventBus;

/**
 * Time picker for a settings row: opened at the row's hour and minute, it posts the chosen time as
 * a TimePickerFragmentTimeSetEvent carrying the row's title.
 */
public class TimePickerFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    public static DialogFragment newInstance(String title, int hour, int minute) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putInt(HOUR, hour);
        args.putInt(MINUTE, minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured final, so the listener posts the same title that the dialog shows.
        final String title = getArguments().getString(TITLE);
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // hourOfDay is 0 to 23 even when the picker shows 12-hour time. Closing the dialog
                // without setting a time posts nothing.
                EventBus.getDefault().post(new TimePickerFragmentTimeSetEvent(title, hourOfDay, minute));
            }
        }, getArguments().getInt(HOUR), getArguments().getInt(MINUTE), DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(title);
        return dialog;
    }
}
