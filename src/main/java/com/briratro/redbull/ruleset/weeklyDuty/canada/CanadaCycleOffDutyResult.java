/*
 * Immutable result of a Canadian cycle off-duty calculation, assembled through the nested Builder.
 * A caller sets whichever values it has computed and calls build, which copies them into final
 * fields. Besides the values of the CycleOffDutyResult interface, it carries the cycle checkpoint,
 * the duty time since the last 24-hour break and the off-duty time counted over the 23-day window.
 * The oil cycle calculator fills every field except statusForReset.
 */
package com.briratro.redbull.ruleset.weeklyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.weeklyDuty.CycleOffDutyResult;

/**
 * Class to hold all the computed parameters for the Canadian cycle off-duty calculation
 *
 */

public class CanadaCycleOffDutyResult implements CycleOffDutyResult{
    private final long cycleCheckpointTime;
    private final long timeSince24HourBreak;
    private final long offDutyTime23Days;
    private final long offDutyTimeUsed;
    private final long offDutyTimeLimit;
    private final long offDutyTimeRemaining;
    private final boolean shouldAllowReset;
    private final StatusChange statusForReset;

    /**
     * Private so that instances come only from Builder.build; each value is copied once, so later
     * builder changes do not reach a built result.
     */
    private CanadaCycleOffDutyResult(Builder builder) {
        cycleCheckpointTime = builder.cycleCheckpointTime;
        timeSince24HourBreak = builder.timeSince24HourBreak;
        offDutyTime23Days = builder.offDutyTime23Days;
        offDutyTimeUsed = builder.offDutyTimeUsed;
        offDutyTimeLimit = builder.offDutyTimeLimit;
        offDutyTimeRemaining = builder.offDutyTimeRemaining;
        shouldAllowReset = builder.shouldAllowReset;
        statusForReset = builder.statusForReset;
    }

    public long getTimeSince24HourBreak() {
        return timeSince24HourBreak;
    }

    public long getOffDutyTime23Days() {
        return offDutyTime23Days;
    }

    public long getCycleCheckpointTime() {
        return cycleCheckpointTime;
    }

    @Override
    public long getOffDutyTimeUsed() {
        return offDutyTimeUsed;
    }

    @Override
    public long getOffDutyTimeLimit() {
        return offDutyTimeLimit;
    }

    @Override
    public long getOffDutyTimeRemaining() {
        return offDutyTimeRemaining;
    }

    @Override
    public boolean isShouldAllowReset() {
        return shouldAllowReset;
    }

    @Override
    public StatusChange getStatusForReset() {
        return statusForReset;
    }

    /**
     * Fields left unset keep Java defaults: zero for the times, false for the reset flag and null
     * for statusForReset. Setters return the builder so calls can be chained, and one builder can
     * build several results.
     */
    public static class Builder {
        private long offDutyTimeUsed;

        private long offDutyTimeLimit;

        private long offDutyTimeRemaining;

        private boolean shouldAllowReset;

        private long cycleCheckpointTime;

        private long timeSince24HourBreak;

        private long offDutyTime23Days;

        private StatusChange statusForReset;

        public Builder offDutyTimeUsed(long val) {
            offDutyTimeUsed = val;
            return this;
        }

        public Builder offDutyTimeLimit(long val) {
            offDutyTimeLimit = val;
            return this;
        }

        public Builder offDutyTimeRemaining(long val) {
            offDutyTimeRemaining = val;
            return this;
        }

        /**
         * Named like the getter rather than the field; it sets shouldAllowReset.
         */
        public Builder isShouldAllowReset(boolean val) {
            shouldAllowReset = val;
            return this;
        }

        public Builder cycleCheckpointTime(long val) {
            cycleCheckpointTime = val;
            return this;
        }

        public Builder timeSince24HourBreak(long val) {
            timeSince24HourBreak = val;
            return this;
        }

        public Builder offDutyTime23Days(long val) {
            offDutyTime23Days = val;
            return this;
        }

        public Builder statusForReset(StatusChange val) {
            statusForReset = val;
            return this;
        }

        public CanadaCycleOffDutyResult build() {
            return new CanadaCycleOffDutyResult(this);
        }

    }
}
