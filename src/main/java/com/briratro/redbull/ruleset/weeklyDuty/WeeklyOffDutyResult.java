/*
 * Immutable holder for an off-duty calculation, filled through its nested Builder and read through
 * the CycleOffDutyResult getters. Callers chain setters on a new Builder and finish with build(),
 * which copies the five values into final fields. Later calls on that Builder don't change a
 * result it has already built.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.model.StatusChange;

public class WeeklyOffDutyResult implements CycleOffDutyResult {

	private final long offDutyTimeUsed;
	private final long offDutyTimeLimit;
	private final long offDutyTimeRemaining;
	private final boolean shouldAllowReset;
	private final StatusChange statusForReset;
	
	
	/**
	 * A setter that is never called leaves the Java default, so the result reports 0 for times,
	 * false for the reset flag and null for the status. For example, the no-reset calculator never
	 * sets statusForReset.
	 */
	public static class Builder {
		
		private long offDutyTimeUsed;
		private long offDutyTimeLimit;
		private long offDutyTimeRemaining;
		private boolean shouldAllowReset;
		private StatusChange statusForReset;
		
		public Builder() {
		}
		
		public Builder offDutyTimeUsed(long offDutyTimeUsed) {
			this.offDutyTimeUsed = offDutyTimeUsed;
			return this;
		}
		
		public Builder offDutyTimeLimit(long offDutyTimeLimit) {
			this.offDutyTimeLimit = offDutyTimeLimit;
			return this;
		}
		
		public Builder offDutyTimeRemaining(long offDutyTimeRemaining) {
			this.offDutyTimeRemaining = offDutyTimeRemaining;
			return this;
		}
		
		/**
		 * Despite its is-prefixed name, this sets the flag; it doesn't read it.
		 */
		public Builder isShouldAllowReset(boolean shouldAllowReset) {
			this.shouldAllowReset = shouldAllowReset;
			return this;
		}
		
		public Builder statusForReset(StatusChange statusForReset) {
			this.statusForReset = statusForReset;
			return this;
		}
		
		/**
		 * Each call builds a new result from the Builder's current values, so one Builder can
		 * produce several results.
		 */
		public WeeklyOffDutyResult build() {
			return new WeeklyOffDutyResult(this);
		}
	}
	
	
	/**
	 * The constructor is private, so build() is the only way to create an instance.
	 */
	private WeeklyOffDutyResult(Builder builder) {
		offDutyTimeUsed = builder.offDutyTimeUsed;
		offDutyTimeLimit = builder.offDutyTimeLimit;
		offDutyTimeRemaining = builder.offDutyTimeRemaining;
		shouldAllowReset = builder.shouldAllowReset;
		statusForReset = builder.statusForReset;
	}
	

	public long getOffDutyTimeUsed() {
		return offDutyTimeUsed;
	}

	public long getOffDutyTimeLimit() {
		return offDutyTimeLimit;
	}

	public long getOffDutyTimeRemaining() {
		return offDutyTimeRemaining;
	}

	public boolean isShouldAllowReset() {
		return shouldAllowReset;
	}

	public StatusChange getStatusForReset() {
		return statusForReset;
	}

}
