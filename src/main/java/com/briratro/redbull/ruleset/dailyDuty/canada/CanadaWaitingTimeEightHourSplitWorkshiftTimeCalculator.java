/*
 * Reuses the parent's eight-hour split workshift calculation unchanged while also being typed as a
 * WaitingTimeCalculator, so callers of that interface get the parent's results.
 */
package com.briratro.redbull.ruleset.dailyDuty.canada;

import com.briratro.redbull.ruleset.dailyDuty.DailyDutyResult;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyTimeParams;
import com.briratro.redbull.ruleset.dailyDuty.WaitingTimeCalculator;

public class CanadaWaitingTimeEightHourSplitWorkshiftTimeCalculator extends CanadaEightHourSplitWorkshiftTimeCalculator implements
        WaitingTimeCalculator {

    @Override
    public DailyDutyResult calculateTimes(DailyDutyTimeParams params) {
        return super.calculateTimes(params);
    }
}
