/*
 * Records which RuleTypes variant one ruleset uses for each rule area: country, driving, daily
 * duty, mandatory break and its checkpoint finder, daily reset, weekly on-duty and off-duty, and
 * daily off-duty. It is a plain holder with no constructor and no defaults. Every choice stays
 * null until its setter runs, so a reader must handle the unset case.
 */
package com.briratro.redbull.ruleset;

public class RuleSetInitialiser {

    /**
     * Public, like dailyOffDutyRuleType, so it can be written directly as well as through
     * setRuleCountry; both paths change the same value.
     */
    public RuleTypes.RuleCountry ruleCountry;
    private RuleTypes.DrivingRuleType drivingRuleType;
    private RuleTypes.DailyDutyRuleType dailyDutyRuleType;
    private RuleTypes.MandatoryBreakRuleType mandatoryBreakRuleType;
    private RuleTypes.MandatoryBreakCheckpointFinderType mandatoryBreakCheckpointFinderType;
    private RuleTypes.DailyResetRuleType dailyResetRuleType;
    private RuleTypes.WeeklyOnDutyRuleType weeklyOnDutyRuleType;
    /**
     * Its accessors are getWeeklyOffDutyCalculatorRuleType and setWeeklyOffDutyCalculatorRuleType,
     * whose names add Calculator; search by those names to trace where the weekly off-duty variant
     * is read or set.
     */
    private RuleTypes.WeeklyOffDutyRuleType weeklyOffDutyRuleType;
    public RuleTypes.DailyOffDutyRuleType dailyOffDutyRuleType;

    /**
     * Each getter and setter below reads or writes its field directly, with no checks or
     * conversion.
     */
    public RuleTypes.RuleCountry getRuleCountry() {
        return ruleCountry;
    }

    public void setRuleCountry(RuleTypes.RuleCountry ruleCountry) {
        this.ruleCountry = ruleCountry;
    }

    public RuleTypes.DrivingRuleType getDrivingRuleType() {
        return drivingRuleType;
    }

    public void setDrivingRuleType(RuleTypes.DrivingRuleType drivingRuleType) {
        this.drivingRuleType = drivingRuleType;
    }

    public RuleTypes.DailyDutyRuleType getDailyDutyRuleType() {
        return dailyDutyRuleType;
    }

    public void setDailyDutyRuleType(RuleTypes.DailyDutyRuleType dailyDutyRuleType) {
        this.dailyDutyRuleType = dailyDutyRuleType;
    }

    public RuleTypes.MandatoryBreakRuleType getMandatoryBreakRuleType() {
        return mandatoryBreakRuleType;
    }

    public void setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType mandatoryBreakRuleType) {
        this.mandatoryBreakRuleType = mandatoryBreakRuleType;
    }

    public RuleTypes.MandatoryBreakCheckpointFinderType getMandatoryBreakCheckpointFinderType() {
        return mandatoryBreakCheckpointFinderType;
    }

    public void setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType mandatoryBreakCheckpointFinderType) {
        this.mandatoryBreakCheckpointFinderType = mandatoryBreakCheckpointFinderType;
    }

    public RuleTypes.DailyResetRuleType getDailyResetRuleType() {
        return dailyResetRuleType;
    }

    public void setDailyResetRuleType(RuleTypes.DailyResetRuleType dailyResetRuleType) {
        this.dailyResetRuleType = dailyResetRuleType;
    }

    public RuleTypes.WeeklyOnDutyRuleType getWeeklyOnDutyRuleType() {
        return weeklyOnDutyRuleType;
    }

    public void setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType weeklyOnDutyRuleType) {
        this.weeklyOnDutyRuleType = weeklyOnDutyRuleType;
    }

    public RuleTypes.WeeklyOffDutyRuleType getWeeklyOffDutyCalculatorRuleType() {
        return weeklyOffDutyRuleType;
    }

    public void setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType weeklyOffDutyRuleType) {
        this.weeklyOffDutyRuleType = weeklyOffDutyRuleType;
    }

    public RuleTypes.DailyOffDutyRuleType getDailyOffDutyRuleType() {
        return dailyOffDutyRuleType;
    }

    public void setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType dailyOffDutyRuleType) {
        this.dailyOffDutyRuleType = dailyOffDutyRuleType;
    }
}
