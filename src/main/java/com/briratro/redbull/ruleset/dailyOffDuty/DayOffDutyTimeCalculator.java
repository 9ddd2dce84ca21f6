/*
 * Contract for computing off-duty results over one day or a two-day window.
 */
package com.briratro.redbull.ruleset.dailyOffDuty;

public interface DayOffDutyTimeCalculator {
	DailyOffDutyResult getDayOffDutyTime(DailyOffDutyTimeParams params);
	DailyOffDutyResult getTwoDayOffDutyTime(DailyOffDutyTimeParams params);
}
