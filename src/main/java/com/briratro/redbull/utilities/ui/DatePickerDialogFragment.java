/*
 * A system date picker dialog that reports the picked date to its host activity through
 * IDatePicked. It passes back the view tag it was created with, so one activity can tell several
 * date fields apart. Months are zero-based, as in DatePickerDialog.
 */
package com.briratro.redbull.utilities.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialogFragment extends DialogFragment {
	private int mMonth, mYear, mDay;
	private int viewTag;
	private IDatePicked callback;
		
	/**
	 * Callback of the parent when a date is picked.
	 */
	public interface IDatePicked {
		void onDatePicked(int dayOfMonth, int monthOfYear, int year, int viewTag);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IDatePicked; otherwise attaching fails with a
            // ClassCastException that names the activity.
            this.callback = (IDatePicked) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IDatePicked");
        }
    }

	public static DatePickerDialogFragment newInstance(int day, int month, int year, int viewTag) {
		Bundle b = new Bundle();
		b.putInt("set_day", day);
		b.putInt("set_month", month);
		b.putInt("set_year", year);
		b.putInt("view_tag", viewTag);
		DatePickerDialogFragment fragment = new DatePickerDialogFragment();
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// The arguments come from newInstance and are read on every dialog creation, so the picker
		// opens on the given day.
		mDay = b.getInt("set_day");
		mMonth = b.getInt("set_month");
		mYear = b.getInt("set_year");
		viewTag = b.getInt("view_tag");
		
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				mDay = dayOfMonth;
				mMonth = monthOfYear;
				mYear = year;
				
				Bundle b = new Bundle();
				b.putInt("set_day", mDay);
				b.putInt("set_month", mMonth);
				b.putInt("set_year", mYear);
				b.putInt("view_tag", viewTag);
				b.putString("set_date", "Set Date : " + Integer.toString(mDay) + " / " + Integer.toString(mMonth + 1) + " / " + Integer.toString(mYear));
				// The callback gets the day, the zero-based month, the year and the tag, e.g.
				// picking the fifth day of the third month reports 5, 2, the year and the tag.
				callback.onDatePicked(DatePickerDialogFragment.this.mDay, DatePickerDialogFragment.this.mMonth, DatePickerDialogFragment.this.mYear, DatePickerDialogFragment.this.viewTag);
			}
		};
		// DatePickerDialog takes year, month, day order, unlike the day, month, year order of
		// newInstance.
		return new DatePickerDialog(getActivity(), dateListener, mYear,
				mMonth, mDay);
	}
}
