/*
 * Carries the inputs an off-duty time calculator needs: the compulsory and non-compulsory break
 * requirements, the day's status changes, the statuses just before and after that day, and the
 * day's start instant. It is built through the nested Builder into final fields and derives the
 * one-day and two-day window ends from the start time.
 */
package com.briratro.redbull.ruleset.dailyOffDuty;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DailyOffDutyTimeParams {

	private final long compulsoryBreakTime;

	private final long nonCompulsoryBreakTime;

	private final List<StatusChange> statusesForDay;

	private final StatusChange statusPriorToToday;

	private final StatusChange statusAfterToday;

	private final DateTime dayStartTime;

	private DailyOffDutyTimeParams(Builder builder) {
		this.compulsoryBreakTime = builder.compulsoryBreakTime;
		this.nonCompulsoryBreakTime = builder.nonCompulsoryBreakTime;
		// Keeps the caller's list reference, so later changes to that list show through the
		// getter.
		this.statusesForDay = builder.statusesForDay;
		this.statusPriorToToday = builder.statusPriorToToday;
		this.statusAfterToday = builder.statusAfterToday;
		this.dayStartTime = builder.dayStartTime;
	}

	public long getCompulsoryBreakTime() {
		return compulsoryBreakTime;
	}

	public long getNonCompulsoryBreakTime() {
		return nonCompulsoryBreakTime;
	}

	public List<StatusChange> getStatusesForDay() {
		return statusesForDay;
	}

	public StatusChange getStatusPriorToToday() {
		return statusPriorToToday;
	}

	public StatusChange getStatusAfterToday() {
		return statusAfterToday;
	}

	public DateTime getDayStartTime() {
		return dayStartTime;
	}

	/**
	 * Rebuilds the start instant in UTC and adds one day; since UTC has no daylight saving shifts,
	 * the end is always exactly 24 hours after the start, whatever zone dayStartTime carried.
	 * Throws NullPointerException if dayStartTime was never set.
	 */
	public DateTime getDayEndTime() {
		DateTime dayTime = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis()).plusDays(1);
		return dayTime;
	}

	/**
	 * Same approach as getDayEndTime, giving an instant exactly 48 hours after the start.
	 */
	public DateTime getTwoDaysEndTime() {
		DateTime dayTime = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis()).plusDays(2);
		return dayTime;
	}

	public static class Builder {

		private long compulsoryBreakTime;

		private long nonCompulsoryBreakTime;

		private List<StatusChange> statusesForDay;

		private StatusChange statusPriorToToday;

		private StatusChange statusAfterToday;

		private DateTime dayStartTime;

		public Builder compulsoryBreakTime(long value) {
			compulsoryBreakTime = value;
			return this;
		}

		public Builder nonCompulsoryBreakTime(long value) {
			nonCompulsoryBreakTime = value;
			return this;
		}

		public Builder statusesForDay(List<StatusChange> value) {
			statusesForDay = value;
			return this;
		}

		public Builder statusPriorToToday(StatusChange value) {
			statusPriorToToday = value;
			return this;
		}

		public Builder statusAfterToday(StatusChange value) {
			statusAfterToday = value;
			return this;
		}

		public Builder dayStartTime(DateTime value) {
			dayStartTime = value;
			return this;
		}

		public DailyOffDutyTimeParams build() {
			return new DailyOffDutyTimeParams(this);
		}
	}
}
