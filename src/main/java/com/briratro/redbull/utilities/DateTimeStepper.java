package com.briratro.redbull.utilities;

import org.joda.time.DateTime;

/**
 * Since Joda DateTime is immutable, this class uses a
 * current DateTime value and increments or decrements
 * one day checking maximum or minimum boundaries.
 *
 */
public class DateTimeStepper {
	
	private DateTime maximum;
	private DateTime minimum;

	public DateTimeStepper(DateTime minimumDate, DateTime maximumDate) {
		checkArguments(minimumDate, maximumDate);
		this.maximum = maximumDate;
		this.minimum = minimumDate;
	}

	/**
	 * Check constraints of minimum and maximum.
	 * Both must not be null and minimum must not be after maximum.
	 */
	private void checkArguments(DateTime minimumDate, DateTime maximumDate) {
		// Both bounds are required, and an equal minimum and maximum is allowed.
		if(maximumDate == null || minimumDate == null) {
			throw new RuntimeException("maximumDate date and minimumDate cannot be null");
		} else if (minimumDate.isAfter(maximumDate)) {
			// maximumDate cannot be before minimumDate
			throw new RuntimeException("minimumDate must be before maximumDate");
		}
	}

	public DateTime getMaximumDate() {
		return maximum;
	}

	public DateTime getMinimumDate() {
		return minimum;
	}

	public void setMaximumDate(DateTime maximumDate) {
		this.maximum = maximumDate;
	}

	public void setMinimumDate(DateTime minimumDate) {
		this.minimum = minimumDate;
	}

	/**
	 * Returns the day after, capped at the maximum. A null input returns null. Example: with
	 * maximum Mar 5, stepping from Mar 4 gives Mar 5, and from Mar 5 still gives Mar 5.
	 */
	public DateTime stepUpDayWithCurrentDateTime(DateTime currentDate) {
		DateTime steppedUpDateTime;
		if(currentDate == null) {
			steppedUpDateTime = null;
		} else {
			steppedUpDateTime = currentDate.plusDays(1);
			// A result equal to the maximum also takes the maximum instance itself.
			if (steppedUpDateTime.isBefore(maximum)) {
				// within bounds, keep the stepped value
			} else {
				steppedUpDateTime = maximum;
			}
		}
		return steppedUpDateTime;
	}

	/**
	 * Returns the day before, floored at the minimum. A null input returns null. There is no upper
	 * cap, so an input already below the minimum returns the minimum.
	 */
	public DateTime stepDownDayWithCurrentDateTime(DateTime currentDate) {
		DateTime steppedDownDateTime;
		if(currentDate == null) {
			steppedDownDateTime = null;
		} else {
			steppedDownDateTime = currentDate.minusDays(1);
			if (steppedDownDateTime.isAfter(minimum)) {
				// within bounds, keep the stepped value
			} else {
				steppedDownDateTime = minimum;
			}
		}
		return steppedDownDateTime;
	}

}
