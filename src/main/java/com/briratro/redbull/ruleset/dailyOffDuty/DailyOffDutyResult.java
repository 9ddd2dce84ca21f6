/*
 * Immutable snapshot of off-duty time accounting, holding a limit, an amount used and an amount
 * remaining for both compulsory and non-compulsory breaks. Values are set through the nested
 * Builder and copied into final fields by the private constructor, so a result cannot change after
 * it is built.
 */
package com.briratro.redbull.ruleset.dailyOffDuty;

public class DailyOffDutyResult {

	private final long compulsoryTimeLimit;

	private final long compulsoryTimeUsed;

	private final long compulsoryTimeRemaining;

	private final long nonCompulsoryTimeLimit;

	private final long nonCompulsoryTimeUsed;

	private final long nonCompulsoryTimeRemaining;

	private DailyOffDutyResult(Builder builder) {
		this.compulsoryTimeLimit = builder.compulsoryTimeLimit;
		this.compulsoryTimeUsed = builder.compulsoryTimeUsed;
		this.compulsoryTimeRemaining = builder.compulsoryTimeRemaining;
		this.nonCompulsoryTimeLimit = builder.nonCompulsoryTimeLimit;
		this.nonCompulsoryTimeUsed = builder.nonCompulsoryTimeUsed;
		this.nonCompulsoryTimeRemaining = builder.nonCompulsoryTimeRemaining;
	}

	public long getNonCompulsoryTimeRemaining() {
		return nonCompulsoryTimeRemaining;
	}

	public long getNonCompulsoryTimeUsed() {
		return nonCompulsoryTimeUsed;
	}

	public long getNonCompulsoryTimeLimit() {
		return nonCompulsoryTimeLimit;
	}

	public long getCompulsoryTimeRemaining() {
		return compulsoryTimeRemaining;
	}

	public long getCompulsoryTimeUsed() {
		return compulsoryTimeUsed;
	}

	public long getCompulsoryTimeLimit() {
		return compulsoryTimeLimit;
	}

	/**
	 * Any field left unset defaults to zero. Remaining values are stored as given, not derived
	 * from limit minus used, so callers must keep the three consistent.
	 */
	public static class Builder {

		private long compulsoryTimeLimit;

		private long compulsoryTimeUsed;

		private long compulsoryTimeRemaining;

		private long nonCompulsoryTimeLimit;

		private long nonCompulsoryTimeUsed;

		private long nonCompulsoryTimeRemaining;

		public Builder compulsoryTimeLimit(long value) {
			compulsoryTimeLimit = value;
			return this;
		}

		public Builder compulsoryTimeUsed(long value) {
			compulsoryTimeUsed = value;
			return this;
		}

		public Builder compulsoryTimeRemaining(long value) {
			compulsoryTimeRemaining = value;
			return this;
		}

		public Builder nonCompulsoryTimeLimit(long value) {
			nonCompulsoryTimeLimit = value;
			return this;
		}

		public Builder nonCompulsoryTimeUsed(long value) {
			nonCompulsoryTimeUsed = value;
			return this;
		}

		public Builder nonCompulsoryTimeRemaining(long value) {
			nonCompulsoryTimeRemaining = value;
			return this;
		}

		/**
		 * Each call yields a new result from the builder's current values, so one builder can
		 * produce several results.
		 */
		public DailyOffDutyResult build() {
			return new DailyOffDutyResult(this);
		}
	}
}
