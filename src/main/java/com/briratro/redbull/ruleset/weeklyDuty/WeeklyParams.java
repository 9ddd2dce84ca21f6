/*
 * Holds the settings of one weekly duty rule: a title, a reset duration, a duty limit, a cycle
 * length in days and a cycle identifier. All of them are set through the constructor, and only the
 * title can be changed afterwards.
 */
package com.briratro.redbull.ruleset.weeklyDuty;

public class WeeklyParams {

    private String title;

    private long weeklyResetDuration;
    private long weeklyDutyLimit;
    private int cycleDays;
    private int cycleIdentifier;

    public WeeklyParams(String title, long weeklyResetDuration, long weeklyDutyLimit, int cycleDays, int cycleIdentifier) {
        this.title = title;
        this.weeklyResetDuration = weeklyResetDuration;
        this.weeklyDutyLimit = weeklyDutyLimit;
        this.cycleDays = cycleDays;
        this.cycleIdentifier = cycleIdentifier;
    }

    public long getWeeklyResetDuration() {
        return weeklyResetDuration;
    }

    public long getWeeklyDutyLimit() {
        return weeklyDutyLimit;
    }

    public int getCycleDays() {
        return cycleDays;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCycleIdentifier() {
        return cycleIdentifier;
    }
}
