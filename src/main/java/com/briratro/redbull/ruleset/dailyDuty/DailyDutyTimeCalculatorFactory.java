package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.dailyDuty.canada.CanadaEightHourSplitWorkshiftTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.canada.CanadaWaitingTimeEightHourSplitWorkshiftTimeCalculator;

/**
 *Factory for returning the correct time calculator for the Daily Duty Regulations.
 *
 */
public class DailyDutyTimeCalculatorFactory {

    /**
     * Given a RuleType, this method will return a TimeCalculator that meets the calculation requirements of
     * the RuleType.
     * @param ruleType - A valid RuleType for regulation calculation.
     * @return A correct TimeCalculator based on how the rule type would calculate the times. If none of the
     *         available implementations satisfy the regulatory requirements, the method will return null.
     */
    public WorkshiftDutyTimeCalculator createDailyDutyTimeCalculator(RuleTypes.DailyDutyRuleType ruleType) {

        // Rule types are compared by identity, which is valid for enum constants.
        if (ruleType == RuleTypes.DailyDutyRuleType.WORKSHIFT) {
            return new WorkshiftTimeCalculator();

        } else if (ruleType == RuleTypes.DailyDutyRuleType.WORKSHIFT_WAITING_TIME){
            return new WaitingTimeWorkshiftDutyTimeCalculator();

        } else if (ruleType == RuleTypes.DailyDutyRuleType.CANADA_SPLIT){
            // Both Canadian split variants come from the canada package.
            return new CanadaEightHourSplitWorkshiftTimeCalculator();

        } else if (ruleType == RuleTypes.DailyDutyRuleType.CANADA_SPLIT_WAITING_TIME){
            return new CanadaWaitingTimeEightHourSplitWorkshiftTimeCalculator();

        } else if (ruleType == RuleTypes.DailyDutyRuleType.WORK_SHIFT_PAUSE_OD_SB){
            return new PauseODSBWorkshiftDutyTimeCalculator();
        }

        // An unlisted or null ruleType returns null, so callers must handle that case.
        return null;
    }

}
