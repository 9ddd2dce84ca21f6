/*
 * Maps a weekly on-duty rule type to a calculator, with standard, no-reset and Canadian cycle
 * rules each getting their own class, and every call builds a fresh object.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaCycleOnDutyTimeCalculator;

public class WeeklyOnDutyTimeCalculatorFactory {

    public WeeklyOnDutyTimeCalculator createWeeklyDutyTimeCalculator(RuleTypes.WeeklyOnDutyRuleType ruleType) {
        if(ruleType == RuleTypes.WeeklyOnDutyRuleType.STANDARD) {
            return new SimpleWeeklyOnDutyTimeCalculator();
        }
        else if(ruleType == RuleTypes.WeeklyOnDutyRuleType.NO_RESET) {
            return new NoResetWeeklyOnDutyTimeCalculator();
        }
        else if(ruleType == RuleTypes.WeeklyOnDutyRuleType.CANADA) {
            return new CanadaCycleOnDutyTimeCalculator();
        }

        // Any other rule type, null included, yields null, so callers must check the result.
        return null;
    }

}
