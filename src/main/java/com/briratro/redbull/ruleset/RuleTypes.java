/*
 * Lists the choices a ruleset can make: one enum for the country and one for each rule area.
 */
package com.briratro.redbull.ruleset;

public class RuleTypes {

    /**
     * RegulationUtils.validateRuleCycle keeps cycles 0, 1 or 2 for CANADA and replaces any other
     * value with 1; for USA it keeps 7 or 8 and replaces others with 7.
     */
    public enum RuleCountry {
        USA,
        CANADA
    }

    public enum DrivingRuleType {
        DAY_AND_WORKSHIFT,
        WORKSHIFT,
        EXTENSION,
        DAY_AND_WORKSHIFT_WITH_EXTENSION
    }

    public enum DailyDutyRuleType {
        WORKSHIFT,
        DAY_AND_WORKSHIFT,
        WORKSHIFT_WAITING_TIME,
        CANADA_SPLIT,
        CANADA_SPLIT_WAITING_TIME,
        WORK_SHIFT_PAUSE_OD_SB
    }

    public enum DailyOffDutyRuleType {
        STANDARD,
        SPLIT,
        NONE
    }

    /**
     * This enum and MandatoryBreakCheckpointFinderType each offer NONE beside STANDARD, so the
     * break rule and its checkpoint finder are chosen separately.
     */
    public enum MandatoryBreakRuleType {
        STANDARD,
        NONE
    }

    public enum DailyResetRuleType {
        TEN_HOUR_SPLIT,
        EIGHT_HOUR_SPLIT,
        TEN_HOUR_SPLIT_CANADA,
        EIGHT_HOUR_SPLIT_CANADA
    }

    public enum MandatoryBreakCheckpointFinderType {
        STANDARD,
        NONE
    }

    public enum WeeklyOnDutyRuleType {
        STANDARD,
        NO_RESET,
        CANADA
    }

    public enum WeeklyOffDutyRuleType {
        STANDARD,
        NO_RESET,
        CANADA_OILWELL
    }

}
