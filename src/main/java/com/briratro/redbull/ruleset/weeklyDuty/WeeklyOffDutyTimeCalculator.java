package com.briratro.redbull.ruleset.weeklyDuty;

/**
 * Implementations may return null for the reset status; check it before use.
 */
public interface WeeklyOffDutyTimeCalculator {

	/**
	 * pass in the weekly off-duty params, and get back the object containing the pertinent off-duty calculations for the driver
	 */
	public CycleOffDutyResult calculateTimes(WeeklyOffDutyTimeParams params);
	
}
