/*
 * Delegates the day calculation straight to the split-day calculator and inherits the two-day
 * calculation, so results match it exactly.
 */
package com.briratro.redbull.ruleset.dailyOffDuty;

public class StandardDayOffDutyTimeCalculator extends SplitDayOffDutyTimeCalculator {

	@Override
	public DailyOffDutyResult getDayOffDutyTime(DailyOffDutyTimeParams params) {
		return super.getDayOffDutyTime(params);
	}

}
