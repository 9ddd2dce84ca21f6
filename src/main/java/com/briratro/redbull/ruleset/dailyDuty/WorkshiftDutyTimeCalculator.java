/*
 * Common contract: each calculator turns DailyDutyTimeParams into a DailyDutyResult.
 */
package com.briratro.redbull.ruleset.dailyDuty;

public interface WorkshiftDutyTimeCalculator {
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params);
}
