package com.briratro.redbull.ruleset.dailyDriving;

import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.dailyDriving.canada.DayAndWorkshiftExtensionDrivingTimeCalculator;

/**A factory for getting a TimeCalculator that can be used to calculate the DAILY_DRIVING
 * hours of service.
 *
 */
public class DrivingTimeCalculatorFactory {

    /**
     * Given a RuleType, this method will return a DrivingTimeCalculator that meets the calculation requirements of
     * the RuleType.
     * @param ruleType - A valid RuleType for regulation calculation.
     * @return A correct DrivingTimeCalculator based on how the rule type would calculate the times. If none of the
     *         available implementations satisfy the regulatory requirements, the method will return null.
     */
    public DrivingTimeCalculator createDrivingTimeCalculator(RuleTypes.DrivingRuleType ruleType) {

        // Rule types are compared by identity, which is valid for enum constants.
        if(ruleType == RuleTypes.DrivingRuleType.WORKSHIFT) {
            return new WorkshiftDrivingTimeCalculator();
        } else if (ruleType == RuleTypes.DrivingRuleType.EXTENSION) {
            return new ExtensionDrivingTimeCalculator();
        } else if (ruleType == RuleTypes.DrivingRuleType.DAY_AND_WORKSHIFT_WITH_EXTENSION) {
            // The day calculator that handles extensions lives in the canada package.
            return new DayAndWorkshiftExtensionDrivingTimeCalculator();
        }

        // A null ruleType, or any type not listed here, returns null, so callers must check the
        // result before use.
        return null;
    }

}
