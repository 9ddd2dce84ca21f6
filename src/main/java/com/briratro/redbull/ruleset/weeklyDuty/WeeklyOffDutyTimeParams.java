package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

/**
 * Immutable inputs for an off-duty calculation; the lists and status are kept by reference, not
 * copied.
 */
public class WeeklyOffDutyTimeParams {

	/**
	 * the limit of the weekly off-duty rule.  this limit must be exceeded in order for a reset
	 * to be allowed
	 */
	private final long weeklyOffDutyLimit;
	
	/**
	 * the user's most recent off-duty or sleeper berth status change, used for determining if a reset is acceptable
	 */
	private final StatusChange mostRecentOffDutyStatus;
	
	/**
	 * the user's status changes for the last 24 days
	 */
	private final List<StatusChange> statusesFor24DayCheck;
	
	/**
	 * the user's status changes for the 23 most recent day logs
	 */
	private final List<StatusChange> statusesFor23DayCheck;
	
	/**
	 * the user's status changes used for checking whether a reset can occur.  if only off-duty statuses are
	 * among the manual ones, the off-duty time is measured to decide whether the reset limit is exceeded.
	 */
	private final List<StatusChange> statusesForResetCheck;
	
	/**
	 * the time at which the current day started
	 */
	private final long dayStartTime;

	
	public static class Builder {
		
		private long weeklyOffDutyLimit;
		private List<StatusChange> statusesFor24DayCheck;
		private List<StatusChange> statusesFor23DayCheck;
		private List<StatusChange> statusesForResetCheck;
		private StatusChange mostRecentOffDutyStatusChange;
		private long dayStartTime;
		
		
		public Builder() {
		}
		
		/**
		 * Reset needs off-duty time strictly greater than this value, and the same units as the
		 * status timestamps.
		 */
		public Builder weeklyOffDutyLimit(long weeklyOffDutyLimit) {
			this.weeklyOffDutyLimit = weeklyOffDutyLimit;
			return this;
		}
		
		/**
		 * May be null; the calculators then report the full limit as remaining and allow no reset.
		 */
		public Builder mostRecentOffDutyStatusChange(StatusChange mostRecentOffDutyStatusChange) {
			this.mostRecentOffDutyStatusChange = mostRecentOffDutyStatusChange;
			return this;
		}
		
		public Builder statusesFor24DayCheck(List<StatusChange> statusesFor24DayCheck) {
			this.statusesFor24DayCheck = statusesFor24DayCheck;
			return this;
		}
		
		public Builder statusesFor23DayCheck(List<StatusChange> statusesFor23DayCheck) {
			this.statusesFor23DayCheck = statusesFor23DayCheck;
			return this;
		}
		
		/**
		 * May be null; the simple calculator then treats the span as holding no statuses, which
		 * cannot block a reset.
		 */
		public Builder statusesForResetCheck(List<StatusChange> statusesForResetCheck) {
			this.statusesForResetCheck = statusesForResetCheck;
			return this;
		}
		
		public Builder dayStartTime(long dayStartTime) {
			this.dayStartTime = dayStartTime;
			return this;
		}
		
		/**
		 * No validation is done; every field left unset keeps its Java default.
		 */
		public WeeklyOffDutyTimeParams build() {
			return new WeeklyOffDutyTimeParams(this);
		}
	}
	
	
	private WeeklyOffDutyTimeParams(Builder builder) {
		weeklyOffDutyLimit = builder.weeklyOffDutyLimit;
		mostRecentOffDutyStatus = builder.mostRecentOffDutyStatusChange;
		statusesFor24DayCheck = builder.statusesFor24DayCheck;
		statusesFor23DayCheck = builder.statusesFor23DayCheck;
		statusesForResetCheck = builder.statusesForResetCheck;
		dayStartTime = builder.dayStartTime;
	}
	

	public long getWeeklyOffDutyLimit() {
		return weeklyOffDutyLimit;
	}

	public StatusChange getMostRecentOffDutyStatus() {
		return mostRecentOffDutyStatus;
	}

	public List<StatusChange> getStatusesFor24DayCheck() {
		return statusesFor24DayCheck;
	}

	public List<StatusChange> getStatusesFor23DayCheck() {
		return statusesFor23DayCheck;
	}

	public List<StatusChange> getStatusesForResetCheck() {
		return statusesForResetCheck;
	}

	public long getDayStartTime() {
		return dayStartTime;
	}

}
