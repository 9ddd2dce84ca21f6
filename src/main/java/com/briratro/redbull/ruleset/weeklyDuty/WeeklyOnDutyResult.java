/*
 * Carries a weekly on-duty calculation: the limit, the time used, the time remaining and the
 * checkpoint time the tally counts from.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

public class WeeklyOnDutyResult {
	private long checkpointTime;
	private long weeklyDutyTimeLimit;
	private long weeklyDutyTimeUsed;
	private long weeklyDutyTimeRemaining;

	/**
	 * Leaves all four values at 0.
	 */
	public WeeklyOnDutyResult() {
	}

	/**
	 * The arguments come in the order limit, used, remaining, checkpoint. The calculators pass
	 * remaining already clamped at 0, and a checkpoint of 0 when they have none.
	 */
	public WeeklyOnDutyResult(long originalLimit, long used, long remaining, long checkpoint) {
		weeklyDutyTimeLimit = originalLimit;
		weeklyDutyTimeRemaining = remaining;
		weeklyDutyTimeUsed = used;
		checkpointTime = checkpoint;
	}

	public long getWeeklyDutyTimeLimit() {
		return weeklyDutyTimeLimit;
	}

	public long getWeeklyDutyTimeUsed() {
		return weeklyDutyTimeUsed;
	}

	public long getWeeklyDutyTimeRemaining() {
		return weeklyDutyTimeRemaining;
	}

	public long getCheckpointTime() {
		return checkpointTime;
	}
}
