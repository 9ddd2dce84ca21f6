/*
 * Maps a daily off-duty rule type to a new calculator instance: STANDARD and SPLIT each get their
 * own, and any other value, including null, yields null.
 */
package com.briratro.redbull.ruleset.dailyOffDuty;

import com.briratro.redbull.ruleset.RuleTypes;

public class DayOffDutyTimeCalculatorFactory {

    public DayOffDutyTimeCalculator createDailyDutyTimeCalculator(RuleTypes.DailyOffDutyRuleType rule) {

        if (rule == RuleTypes.DailyOffDutyRuleType.STANDARD) {
            return new StandardDayOffDutyTimeCalculator();
        } else if (rule == RuleTypes.DailyOffDutyRuleType.SPLIT) {
            return new SplitDayOffDutyTimeCalculator();
        }

        return null;
    }

}
