/*
 * Mutable settings holder for one regulation: limits, thresholds, weekly parameters, a title, a
 * cycle and a link to the RuleSetInitialiser. Each property has a plain getter and setter with no
 * validation. Unset longs and the cycle read as 0, and unset references read as null, so a
 * consumer must check which values it actually requires.
 */
package com.briratro.redbull.ruleset;

import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.List;

public class RegulationInitialiser {

    /**
     * No unit is enforced on these long limits; the holder stores whatever value the caller
     * supplies.
     */
    private long drivingLimit;
    private long dailyDutyWindowLimit;
    private long dailyDutyLimit;
    private long mandatoryOnDutyLimit;
    private long mandatoryBreakTime;
    private long drivingExtensionTime;
    private long minimumBreakTime;
    private long dailyResetTime;
    private List<WeeklyParams> weeklyParams;
    /**
     * Lets a regulation's settings point back to the rule-set settings, which is the same type
     * AbstractRegulationLogicFactory consumes.
     */
    private RuleSetInitialiser ruleSetInitialiser;
    private String title;
    private int ruleCycle;
    /**
     * Stored as given; no relation to any limit is checked here.
     */
    private long warningThreshold;
    private long dailyOffDutyCompulsory;
    private long dailyOffDutyNonCompulsory;
    private long totalSplitBreakRequirement;

    public long getDrivingLimit() {
        return drivingLimit;
    }

    public void setDrivingLimit(long drivingLimit) {
        this.drivingLimit = drivingLimit;
    }

    public long getDailyDutyWindowLimit() {
        return dailyDutyWindowLimit;
    }

    public void setDailyDutyWindowLimit(long dailyDutyWindowLimit) {
        this.dailyDutyWindowLimit = dailyDutyWindowLimit;
    }

    public long getDailyDutyLimit() {
        return dailyDutyLimit;
    }

    public void setDailyDutyLimit(long dailyDutyLimit) {
        this.dailyDutyLimit = dailyDutyLimit;
    }

    public RuleSetInitialiser getRuleSetInitialiser() {
        return ruleSetInitialiser;
    }

    public void setRuleSetInitialiser(RuleSetInitialiser ruleSetInitialiser) {
        this.ruleSetInitialiser = ruleSetInitialiser;
    }

    public long getMandatoryOnDutyLimit() {
        return mandatoryOnDutyLimit;
    }

    public void setMandatoryOnDutyLimit(long mandatoryOnDutyLimit) {
        this.mandatoryOnDutyLimit = mandatoryOnDutyLimit;
    }

    public long getMandatoryBreakTime() {
        return mandatoryBreakTime;
    }

    public void setMandatoryBreakTime(long mandatoryBreakTime) {
        this.mandatoryBreakTime = mandatoryBreakTime;
    }

    public long getDrivingExtensionTime() {
        return drivingExtensionTime;
    }

    public void setDrivingExtensionTime(long drivingExtensionTime) {
        this.drivingExtensionTime = drivingExtensionTime;
    }

    public long getMinimumBreakTime() {
        return minimumBreakTime;
    }

    public void setMinimumBreakTime(long minimumBreakTime) {
        this.minimumBreakTime = minimumBreakTime;
    }

    public long getDailyResetTime() {
        return dailyResetTime;
    }

    public void setDailyResetTime(long dailyResetTime) {
        this.dailyResetTime = dailyResetTime;
    }

    public List<WeeklyParams> getWeeklyParams() {
        return weeklyParams;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen through
     * getWeeklyParams.
     */
    public void setWeeklyParams(List<WeeklyParams> weeklyParams) {
        this.weeklyParams = weeklyParams;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getRuleCycle() {
        return ruleCycle;
    }

    /**
     * Any int is accepted, including 0, which is also the value before this setter is called.
     */
    public void setRuleCycle(int ruleCycle) {
        this.ruleCycle = ruleCycle;
    }

    public long getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(long warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public long getDailyOffDutyCompulsory() {
        return dailyOffDutyCompulsory;
    }

    public void setDailyOffDutyCompulsory(long dailyOffDutyCompulsory) {
        this.dailyOffDutyCompulsory = dailyOffDutyCompulsory;
    }

    public long getDailyOffDutyNonCompulsory() {
        return dailyOffDutyNonCompulsory;
    }

    public void setDailyOffDutyNonCompulsory(long dailyOffDutyNonCompulsory) {
        this.dailyOffDutyNonCompulsory = dailyOffDutyNonCompulsory;
    }

    public long getTotalSplitBreakRequirement() {
        return totalSplitBreakRequirement;
    }

    /**
     * Stored as given; nothing checks that it agrees with the other break or off-duty times.
     */
    public void setTotalSplitBreakRequirement(long totalSplitBreakRequirement) {
        this.totalSplitBreakRequirement = totalSplitBreakRequirement;
    }
}
