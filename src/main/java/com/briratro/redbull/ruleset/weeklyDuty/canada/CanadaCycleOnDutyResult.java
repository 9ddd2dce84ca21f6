/*
 * Extends the weekly on-duty result with Canadian figures about 24-hour breaks: whether one was
 * taken, on-duty time since the last one, its limit and two checkpoint times. The Canadian cycle
 * calculator builds one from the base result with the copying constructor, then fills the break
 * fields through the setters.
 */
package com.briratro.redbull.ruleset.weeklyDuty.canada;

import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOnDutyResult;

public class CanadaCycleOnDutyResult extends WeeklyOnDutyResult {
    private boolean hasTaken24HourBreak;
    private long dutyTimeSince24HourBreak;
    private long dutyTimeSince24HourBreakLimit;
    private long dutyTimeSince24HourBreakCheckpointTime;
    /**
     * Kept apart from the since-break checkpoint; the calculator stores the time of the first
     * status in the 14-day list here.
     */
    private long hasTaken24HourBreakCheckpointTime;

    /**
     * Copies the four base values; the break fields start at false and zero until set.
     */
    public CanadaCycleOnDutyResult(WeeklyOnDutyResult weeklyOnDutyResult) {
        super(weeklyOnDutyResult.getWeeklyDutyTimeLimit(),
                weeklyOnDutyResult.getWeeklyDutyTimeUsed(),
                weeklyOnDutyResult.getWeeklyDutyTimeRemaining(),
                weeklyOnDutyResult.getCheckpointTime());
    }

    /**
     * Sets only the since-break values and leaves the base values to the superclass no-argument
     * constructor. The Canadian calculator uses such an object just to carry these three values
     * before copying them onto the full result.
     */
    public CanadaCycleOnDutyResult(long dutyTimeSince24HourBreak,
                                   long dutyTimeSince24HourBreakLimit,
                                   long dutyTimeSince24HourBreakCheckpointTime) {
        this.dutyTimeSince24HourBreak = dutyTimeSince24HourBreak;
        this.dutyTimeSince24HourBreakLimit = dutyTimeSince24HourBreakLimit;
        this.dutyTimeSince24HourBreakCheckpointTime = dutyTimeSince24HourBreakCheckpointTime;
    }

    public boolean isHasTaken24HourBreak() {
        return hasTaken24HourBreak;
    }

    public void setHasTaken24HourBreak(boolean hasTaken24HourBreak) {
        this.hasTaken24HourBreak = hasTaken24HourBreak;
    }

    public long getDutyTimeSince24HourBreak() {
        return dutyTimeSince24HourBreak;
    }

    public void setDutyTimeSince24HourBreak(long dutyTimeSince24HourBreak) {
        this.dutyTimeSince24HourBreak = dutyTimeSince24HourBreak;
    }

    public long getDutyTimeSince24HourBreakLimit() {
        return dutyTimeSince24HourBreakLimit;
    }

    public void setDutyTimeSince24HourBreakLimit(long dutyTimeSince24HourBreakLimit) {
        this.dutyTimeSince24HourBreakLimit = dutyTimeSince24HourBreakLimit;
    }

    public long getHasTaken24HourBreakCheckpointTime() {
        return hasTaken24HourBreakCheckpointTime;
    }

    public void setHasTaken24HourBreakCheckpointTime(long hasTaken24HourBreakCheckpointTime) {
        this.hasTaken24HourBreakCheckpointTime = hasTaken24HourBreakCheckpointTime;
    }

    public long getDutyTimeSince24HourBreakCheckpointTime() {
        return dutyTimeSince24HourBreakCheckpointTime;
    }

    public void setDutyTimeSince24HourBreakCheckpointTime(long dutyTimeSince24HourBreakCheckpointTime) {
        this.dutyTimeSince24HourBreakCheckpointTime = dutyTimeSince24HourBreakCheckpointTime;
    }
}
