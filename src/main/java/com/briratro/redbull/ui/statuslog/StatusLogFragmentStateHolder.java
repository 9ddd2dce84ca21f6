/*
 * Holds the selected day and whether the log is shown on the status log screen, and flattens both
 * into a Parcel so they survive saving and restoring state. A new holder starts at the current
 * instant with the log shown.
 */
package com.briratro.redbull.ui.statuslog;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class StatusLogFragmentStateHolder implements Parcelable {

	private DateTime selectedDate;
	private boolean logShown;
	
	public StatusLogFragmentStateHolder () {
		selectedDate = new DateTime();
		logShown = true;
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them: the date as epoch milliseconds,
	 * then the flag as a byte where 1 means true. Only the instant is stored, so the rebuilt
	 * DateTime uses the default time zone.
	 */
	public StatusLogFragmentStateHolder(Parcel in) {
		long selectedDateMillis = in.readLong();
		selectedDate = new DateTime(selectedDateMillis);
		logShown = (in.readByte() == 1);
	}
	
	public DateTime getSelectedDate() {
		return selectedDate;
	}

	public void setSelectedDate(DateTime selectedDate) {
		this.selectedDate = selectedDate;
	}

	public boolean isLogShown() {
		return logShown;
	}

	public void setLogShown(boolean logShown) {
		this.logShown = logShown;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(selectedDate.getMillis());
		dest.writeByte(logShown ? (byte)1 : (byte)0); 
	}

	public static final Parcelable.Creator<StatusLogFragmentStateHolder> CREATOR = new Parcelable.Creator<StatusLogFragmentStateHolder>() {
		public StatusLogFragmentStateHolder createFromParcel(Parcel in) {
			return new StatusLogFragmentStateHolder(in);
		}

		public StatusLogFragmentStateHolder[] newArray(int size) {
			return new StatusLogFragmentStateHolder[size];
		}
	};
}
