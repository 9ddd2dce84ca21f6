/*
 * Holds one driver's timezone choice as a row of the ORMLite "timezones" table, with every field
 * exposed to Gson. The name getter falls back to the device's default zone id when no name is
 * stored. Equality and hash code cover all five fields.
 */
package com.briratro.redbull.model;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.TimeZone;

@DatabaseTable(tableName = "timezones")
public class DriverTimezone {
	public static final String TIMEZONEID = "timezoneId";
	public static final String TIMEZONENAME = "timezoneName";
	public static final String DRIVERID = "driverId";

	@Expose
	@DatabaseField
	private long driverId;

	@Expose
	@DatabaseField
	private int timezoneId;

	@Expose
	@DatabaseField
	private String timezoneName;

	@Expose
	@DatabaseField
	private String timezoneDisplay;

	@Expose
	@DatabaseField
	private boolean dst;


	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	public long getDriverId() {
		return driverId;
	}

	public int getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(int timezoneId) {
		this.timezoneId = timezoneId;
	}

	/**
	 * A null stored name yields the device's current default zone id, so the blank object returned
	 * by DriverManager.getSelectedTimezone still gives a usable name.
	 */
	public String getTimezoneName() {

		String id;

		if (timezoneName == null) {
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();

			id = tz.getID();
		} else {
			id = timezoneName;
		}

		return id;
	}

	public void setTimezoneName(String timezoneName) {
		this.timezoneName = timezoneName;
	}

	public String getTimezoneDisplay() {
		return timezoneDisplay;
	}

	public void setTimezoneDisplay(String timezoneDisplay) {
		this.timezoneDisplay = timezoneDisplay;
	}

	public boolean isDst() {
		return dst;
	}

	public void setDst(boolean dst) {
		this.dst = dst;
	}


	@Override
	public String toString() {
		return "User [driverId=" + driverId + ", timezoneId=" + timezoneId + ", timesoneName=" + timezoneName + ", timezoneDisplay=" + timezoneDisplay + ", dst=" + dst;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit driver id into 32 bits by XOR-ing its high half onto its low half.
		result = prime * result + (int) (driverId ^ (driverId >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (dst ? 1231 : 1237);
		result = prime * result + ((timezoneDisplay == null) ? 0 : timezoneDisplay.hashCode());
		result = prime * result + timezoneId;
		result = prime * result + ((timezoneName == null) ? 0 : timezoneName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DriverTimezone other = (DriverTimezone) obj;
		if (driverId != other.driverId)
			return false;
		if (dst != other.dst)
			return false;
		if (timezoneDisplay == null) {
			if (other.timezoneDisplay != null)
				return false;
		} else if (!timezoneDisplay.equals(other.timezoneDisplay))
			return false;
		if (timezoneId != other.timezoneId)
			return false;
		// Compares the stored name, not the getter's result, so two objects with no stored name
		// are equal even though both report the device zone.
		if (timezoneName == null) {
			if (other.timezoneName != null)
				return false;
		} else if (!timezoneName.equals(other.timezoneName))
			return false;
		return true;
	}

}
