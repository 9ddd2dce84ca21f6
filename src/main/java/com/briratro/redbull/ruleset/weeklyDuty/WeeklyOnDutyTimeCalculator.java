package com.briratro.redbull.ruleset.weeklyDuty;

/**
 * Implementations return a result even for a null or empty window, with zero used time.
 */
public interface WeeklyOnDutyTimeCalculator {

	/**
	 * pass in the params for on-duty checking (like what the check window status changes are) and get back the WeeklyOnDutyResult object
	 * containing important on-duty calculations
	 */
	public WeeklyOnDutyResult calculateTimes(CycleOnDutyTimeParams cycleOnDutyTimeParams);
	
}
