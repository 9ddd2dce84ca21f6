/*
 * Holds the outcome of a daily-reset search: the status change where the latest qualifying rest
 * ended, the kind of rest that set it, and the times of the most recent break and sleeper-berth
 * start. A caller sets fields through the chained Builder setters and calls build(), which passes
 * the builder to the constructor. The constructor copies each field once, so later builder calls
 * leave a built result unchanged. Any field never set keeps the Java default of 0, null or false.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;

public class DailyResetResult {

    /**
     * Millisecond time of the status change that began the latest off-duty or sleeper-berth period
     * right after duty or driving; 0 when there was none.
     */
    private final long lastBreakTime;
    private final long lastSleeperBerthTime;
    /**
     * Only EightHourSplitCheckpointFinder sets this; TenHourSplitCheckpointFinder results carry 0.
     */
    private final long timeInFirstSleeperSplit;
    /**
     * Null when no rest in the list qualified.
     */
    private final StatusChange checkpoint;
    private final RegulationUtils.RestType lastRestType;
    /**
     * EightHourSplitCheckpointFinder and TenHourSplitCheckpointFinder never set this, so it is
     * false in their results.
     */
    private final boolean isTimeSplit;

    public DailyResetResult(Builder builder) {
        this.lastBreakTime = builder.lastBreakTime;
        this.lastSleeperBerthTime = builder.lastSleeperBerthTime;
        this.timeInFirstSleeperSplit = builder.timeInFirstSleeperSplit;
        this.checkpoint = builder.checkpoint;
        this.lastRestType = builder.lastRestType;
        this.isTimeSplit = builder.isTimeSplit;
    }

    public long getLastBreakTime() {
        return lastBreakTime;
    }

    public long getLastSleeperBerthTime() {
        return lastSleeperBerthTime;
    }

    public StatusChange getCheckpoint() {
        return checkpoint;
    }

    public RegulationUtils.RestType getLastRestType() {
        return lastRestType;
    }

    public long getTimeInFirstSleeperSplit() {
        return timeInFirstSleeperSplit;
    }

    public boolean isTimeSplit() {
        return isTimeSplit;
    }

    public static class Builder {

        private long lastBreakTime;
        private long lastSleeperBerthTime;
        private long timeInFirstSleeperSplit;
        private StatusChange checkpoint;
        private RegulationUtils.RestType lastRestType;
        private boolean isTimeSplit;

        public Builder lastBreakTime(long value) {
            this.lastBreakTime = value;
            return this;
        }

        public Builder lastSleeperBerthTime(long value) {
            this.lastSleeperBerthTime = value;
            return this;
        }

        public Builder timeInFirstSleeperSplit(long value) {
            this.timeInFirstSleeperSplit = value;
            return this;
        }

        public Builder checkpoint(StatusChange value) {
            this.checkpoint = value;
            return this;
        }

        public Builder lastRestType(RegulationUtils.RestType value) {
            this.lastRestType = value;
            return this;
        }

        public Builder isTimeSplit(boolean value) {
            this.isTimeSplit = value;
            return this;
        }

        public DailyResetResult build() {
            return new DailyResetResult(this);
        }

    }

}
