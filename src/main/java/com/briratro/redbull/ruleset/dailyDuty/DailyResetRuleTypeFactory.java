/*
 * Returns a new DailyCheckpointFinder for the given reset rule type, choosing among two general
 * and two Canada split finders by comparing against the enum constants. A type that matches none
 * of the four branches, including null, leaves result null, so callers must check it before use.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.dailyDuty.canada.CanadaEightHourSplitCheckpointFinder;
import com.briratro.redbull.ruleset.dailyDuty.canada.CanadaTenHourSplitCheckpointFinder;

public class DailyResetRuleTypeFactory {
    
    public DailyCheckpointFinder createDailyResetRule(RuleTypes.DailyResetRuleType type) {
        DailyCheckpointFinder result = null;
        
        if (type == RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT) {
            result = new TenHourSplitCheckpointFinder();
        }
        else if (type == RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT) {
        	result = new EightHourSplitCheckpointFinder();
		}
        else if (type == RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT_CANADA) {
            result = new CanadaEightHourSplitCheckpointFinder();
        }
        else if (type == RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT_CANADA) {
            result = new CanadaTenHourSplitCheckpointFinder();
        }
        
        return result;
    }
}
