package com.briratro.redbull.ruleset.weeklyDuty;

/**
 * a weekly off-duty time calculator for rules with no reset available.  Just pass out the necessary
 * params that we got from our input.
 */
public class NoResetWeeklyOffDutyTimeCalculator implements WeeklyOffDutyTimeCalculator {

	/**
	 * Always reports no reset and zero used and remaining time, whatever statuses are given; only
	 * the limit is taken from the params.
	 */
	public WeeklyOffDutyResult calculateTimes(WeeklyOffDutyTimeParams params) {
		
		return new WeeklyOffDutyResult.Builder()
			.isShouldAllowReset(false)
			.offDutyTimeLimit(params.getWeeklyOffDutyLimit())
			.offDutyTimeUsed(0)
			.offDutyTimeRemaining(0)
			.build();
	}

}
