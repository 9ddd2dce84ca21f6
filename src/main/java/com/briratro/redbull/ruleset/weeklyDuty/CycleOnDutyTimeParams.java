package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

/**
 * Immutable holder of inputs for a weekly on-duty calculation; the lists are kept by reference, so
 * callers should not change them afterwards.
 */
public class CycleOnDutyTimeParams {

	/**
	 * total on duty time allowed in a weekly cycle
	 */
	private final long cycleOnDutyTimeLimit;
	
	/**
	 * the amount of on duty time allowed since the most recent 24-hour break
	 */
	private final long cycleOnDutySince24HourBreakLimit;

	/**
	 * the status changes in the cycle window, used to calculate the total on duty time used for the current cycle
	 */
	private final List<StatusChange> statusesForCycleWindow;
	
	/**
	 * the user's status changes for the last 14 days
	 */
	private final List<StatusChange> statusesFor14DayCheck;
	
	/**
	 * which rule cycle the user is being evaluated against
	 */
	private final int ruleCycle;
	
	
	/**
	 * Fields left unset keep Java defaults: 0 for limits and rule cycle, null for lists. The
	 * calculators treat a null cycle window as no on-duty time.
	 */
	public static class Builder {
		
		private long cycleOnDutyTimeLimit;
		private long cycleOnDutySince24HourBreakLimit;
		private List<StatusChange> statusesForCycleWindow;
		private List<StatusChange> statusesFor14DayCheck;
		private int ruleCycle;
				
		public Builder() {
		}
		
		public Builder cycleOnDutyTimeLimit(long cycleOnDutyTimeLimit) {
			this.cycleOnDutyTimeLimit = cycleOnDutyTimeLimit;
			return this;
		}
		
		public Builder cycleOnDutySince24HourBreakLimit(long cycleOnDutySince24HourBreakLimit) {
			this.cycleOnDutySince24HourBreakLimit = cycleOnDutySince24HourBreakLimit;
			return this;
		}
		
		public Builder statusesForCycleWindow(List<StatusChange> statusesForCycleWindow) {
			this.statusesForCycleWindow = statusesForCycleWindow;
			return this;
		}
		
		public Builder statusesFor14DayCheck(List<StatusChange> statusesFor14DayCheck) {
			this.statusesFor14DayCheck = statusesFor14DayCheck;
			return this;
		}
		
		public Builder ruleCycle(int ruleCycle) {
			this.ruleCycle = ruleCycle;
			return this;
		}
		
		/**
		 * Performs no validation; a missing limit becomes 0 rather than an error.
		 */
		public CycleOnDutyTimeParams build() {
			return new CycleOnDutyTimeParams(this);
		}
	}
	
	
	private CycleOnDutyTimeParams(Builder builder) {
		cycleOnDutyTimeLimit = builder.cycleOnDutyTimeLimit;
		cycleOnDutySince24HourBreakLimit = builder.cycleOnDutySince24HourBreakLimit;
		statusesForCycleWindow = builder.statusesForCycleWindow;
		statusesFor14DayCheck = builder.statusesFor14DayCheck;
		ruleCycle = builder.ruleCycle;
	}
	

	public long getCycleOnDutyTimeLimit() {
		return cycleOnDutyTimeLimit;
	}
	
	public List<StatusChange> getStatusesForCycleWindow() {
		return statusesForCycleWindow;
	}
	
	public List<StatusChange> getStatusesFor14DayCheck() {
		return statusesFor14DayCheck;
	}
	
	public int getRuleCycle() {
		return ruleCycle;
	}

	public long getCycleOnDutySince24HourBreakLimit() {
		return cycleOnDutySince24HourBreakLimit;
	}

}
