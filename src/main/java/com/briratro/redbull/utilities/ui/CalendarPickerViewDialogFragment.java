/*
 * A single-date calendar dialog. newInstance packs a title resource and start, end and selected
 * times, in epoch milliseconds, into the arguments. onCreateView unpacks them and configures the
 * CalendarPickerView. Tapping any date posts a StatusLogDateChangedEvent on the default EventBus
 * and closes the dialog, and every date in range can be tapped.
 */
package com.briratro.redbull.utilities.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.StatusLogDateChangedEvent;
import com.squareup.timessquare.CalendarPickerView;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarPickerViewDialogFragment extends DialogFragment
                                              implements CalendarPickerView.OnDateSelectedListener,
                                                         CalendarPickerView.DateSelectableFilter  {

    public static final String CALENDAR_PICKER_VIEW_DIALOG_FRAGMENT_TAG =
            "CalendarPickerViewDialogFragment.CALENDAR_PICKER_VIEW_DIALOG_FRAGMENT_TAG";


    /**
     * Filled from the arguments in onCreateView; a missing key leaves the field null.
     */
    private Date selectedDate;
    private Date startDate;
    private Date endDate;

    private static final String TITLE = "title";
    private static final String START_DATE_MILLIS = "startDateMillis";
    private static final String END_DATE_MILLIS = "endDateMillis";
    private static final String SELECTED_DATE_MILLIS = "selectedDateMillis";

    private CalendarPickerView calendarPickerView;

    /**
     * Times are epoch milliseconds, and the end day is treated as inclusive; see
     * setupCalendarPickerView.
     */
    public static CalendarPickerViewDialogFragment newInstance(int title,
                                                               long startDateMillis,
                                                               long endDateMillis,
                                                               long selectedDateMillis) {
        CalendarPickerViewDialogFragment frag = new CalendarPickerViewDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putLong(START_DATE_MILLIS, startDateMillis);
        args.putLong(END_DATE_MILLIS, endDateMillis);
        args.putLong(SELECTED_DATE_MILLIS, selectedDateMillis);
        frag.setArguments(args);
        return frag;
    }

    public CalendarPickerViewDialogFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.calendar_status_log, container, false);

        calendarPickerView = (CalendarPickerView) rootView.findViewById(R.id.calendar_view);

        // retrieve arguments
        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey(TITLE)) {
                int titleKey = arguments.getInt(TITLE);
                // The title is a string resource id, resolved when the view is built.
                getDialog().setTitle(getString(titleKey));
            }
            if (arguments.containsKey(START_DATE_MILLIS)) {
                startDate = new Date(arguments.getLong(START_DATE_MILLIS));
            }
            if (arguments.containsKey(END_DATE_MILLIS)) {
                endDate = new Date(arguments.getLong(END_DATE_MILLIS));
            }
            if (arguments.containsKey(SELECTED_DATE_MILLIS)) {
                selectedDate = new Date(arguments.getLong(SELECTED_DATE_MILLIS));
            }
        }
        // Must run after the arguments are read, since setup uses all three dates.
        setupCalendarPickerView();
        return rootView;

    } // end onCreateView()


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void setupCalendarPickerView() {

        // CalendarPickerView treats its max date as exclusive, so one day is added to keep the
        // given end day pickable, e.g. an end on the 10th still lets the 10th be chosen.
        endDate = new DateTime(endDate).plusDays(1).toDate();
        this.calendarPickerView
                .init(startDate, endDate)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(selectedDate);
        // The listener and the filter are both this fragment. The click interceptor below returns
        // true, so a tap goes straight to onDateSelected without the picker changing its own
        // selection.
        this.calendarPickerView.setOnDateSelectedListener(this);
        this.calendarPickerView.setDateSelectableFilter(this);
        // times-square 1.6.5 has no setSelectionEnabled(false): the tap is reported without selecting the cell.
        this.calendarPickerView.setCellClickInterceptor(date -> { onDateSelected(date); return true; });
    }


    @Override
    public void onDateSelected(Date date) {
        // Subscribers to StatusLogDateChangedEvent receive the tapped date, and then the dialog
        // closes itself.
        EventBus.getDefault().post(new StatusLogDateChangedEvent(date));
        dismiss();
    }

    /**
     * Nothing to do on deselection; only the tapped date matters.
     */
    @Override
    public void onDateUnselected(Date date) {

    }

    /**
     * Every date between the start and end bounds is allowed.
     */
    @Override
    public boolean isDateSelectable(Date date) {
        return true;
    }
}
