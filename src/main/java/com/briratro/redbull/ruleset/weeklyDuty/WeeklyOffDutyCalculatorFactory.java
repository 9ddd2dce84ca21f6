/*
 * Picks the off-duty calculator for a weekly off-duty rule type and returns a new instance on each
 * call. STANDARD, NO_RESET and CANADA_OILWELL each get their own calculator. Any other value gives
 * null, and so does a null argument, since the == checks don't dereference it; callers must check
 * before calling calculateTimes.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaOilCycleOffDutyTimeCalculator;

public class WeeklyOffDutyCalculatorFactory {

	public WeeklyOffDutyTimeCalculator createWeeklyOffDutyTimeCalculator(RuleTypes.WeeklyOffDutyRuleType ruleType) {
		if (ruleType == RuleTypes.WeeklyOffDutyRuleType.STANDARD) {
			return new SimpleWeeklyOffDutyTimeCalculator();
		}
		else if (ruleType == RuleTypes.WeeklyOffDutyRuleType.NO_RESET) {
			return new NoResetWeeklyOffDutyTimeCalculator();
		}
		else if (ruleType == RuleTypes.WeeklyOffDutyRuleType.CANADA_OILWELL) {
			return new CanadaOilCycleOffDutyTimeCalculator();
		}
		
		// no calculator for any other rule type
		return null;
	}
	
}
