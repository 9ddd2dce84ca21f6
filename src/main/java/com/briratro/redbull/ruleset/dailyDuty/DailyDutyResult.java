/*
 * Holds the outcome of a daily duty calculation as three groups of limit, used and remaining
 * values, for the workshift window, the workshift duty and the daily duty, plus a daily checkpoint
 * time. It is normally assembled through its Builder, where any value not set stays 0; a
 * one-argument constructor fills only the workshift window time used. The fields are not final and
 * the checkpoint has a setter, so a result can be updated after it is built.
 */
package com.briratro.redbull.ruleset.dailyDuty;

/**
 * Simple class that can hold values that will be returned from a request to calculate the daily duty values.
 * All values are in milliseconds.
 *
 */
public class DailyDutyResult {

    /**
     * The three groups are independent. Nothing here derives remaining from limit and used, so
     * whatever the calculator supplies is returned as is, negative values included.
     */
    private long workshiftWindowTimeUsed;
    private long workshiftWindowTimeLimit;
    private long workshiftWindowTimeRemaining;

    private long workshiftDutyTimeLimit;
    private long workshiftDutyTimeUsed;
    private long workshiftDutyTimeRemaining;

    private long dailyDutyTimeLimit;
    private long dailyDutyTimeUsed;
    private long dailyDutyTimeRemaining;

    /**
     * This is the only field with a setter, so a checkpoint found after building can be attached
     * to an existing result.
     */
    private long dailyCheckpoint;

    /**
     * Copies every builder value; any field left unset in the builder arrives as 0.
     */
    private DailyDutyResult(Builder builder) {
        this.workshiftWindowTimeLimit = builder.workshiftWindowTimeLimit;
        this.workshiftWindowTimeUsed = builder.workshiftWindowTimeUsed;
        this.workshiftWindowTimeRemaining = builder.workshiftWindowTimeRemaining;

        this.workshiftDutyTimeLimit = builder.workshiftDutyTimeLimit;
        this.workshiftDutyTimeUsed = builder.workshiftDutyTimeUsed;
        this.workshiftDutyTimeRemaining = builder.workshiftDutyTimeRemaining;

        this.dailyDutyTimeLimit = builder.dailyDutyTimeLimit;
        this.dailyDutyTimeUsed = builder.dailyDutyTimeUsed;
        this.dailyDutyTimeRemaining = builder.dailyDutyTimeRemaining;

        this.dailyCheckpoint = builder.dailyCheckpoint;
    }

    /**
     * Simple constructor for only users that know that they will only be filling in a single item.
     * @param workshiftWindowTimeUsed - The workshift window time used.
     */
    public DailyDutyResult(long workshiftWindowTimeUsed) {
        // Every other field keeps the Java default of 0, so limits and remaining values read as 0.
        this.workshiftWindowTimeUsed = workshiftWindowTimeUsed;
    }

    public long getWorkshiftWindowTimeLimit() {
        return workshiftWindowTimeLimit;
    }

    public long getWorkshiftWindowTimeUsed() {
        return workshiftWindowTimeUsed;
    }

    public long getWorkshiftWindowTimeRemaining() {
        return workshiftWindowTimeRemaining;
    }

    public long getDailyDutyTimeLimit() {
        return dailyDutyTimeLimit;
    }

    public long getDailyDutyTimeUsed() {
        return dailyDutyTimeUsed;
    }

    public long getDailyDutyTimeRemaining() {
        return dailyDutyTimeRemaining;
    }

    public long getWorkshiftDutyTimeLimit() {
        return workshiftDutyTimeLimit;
    }

    public long getWorkshiftDutyTimeUsed() {
        return workshiftDutyTimeUsed;
    }

    public long getWorkshiftDutyTimeRemaining() {
        return workshiftDutyTimeRemaining;
    }

    public long getDailyCheckpoint() {
        return dailyCheckpoint;
    }

    /**
     * Changes the result in place, so every holder of the same instance sees the new value.
     */
    public void setDailyCheckpoint(long dailyCheckpoint) {
        this.dailyCheckpoint = dailyCheckpoint;
    }

    /**
     * Setters return the builder for chaining and can be called in any order; the last value set
     * for a field is the one used.
     */
    public static class Builder {
        private long workshiftWindowTimeUsed;
        private long workshiftWindowTimeLimit;
        private long workshiftWindowTimeRemaining;

        private long workshiftDutyTimeLimit;
        private long workshiftDutyTimeUsed;
        private long workshiftDutyTimeRemaining;

        private long dailyDutyTimeLimit;
        private long dailyDutyTimeUsed;
        private long dailyDutyTimeRemaining;

        /**
         * Defaults to 0 when not set, the same value the one-argument constructor leaves.
         */
        private long dailyCheckpoint;

        public Builder workshiftWindowTimeLimit(long workshiftWindowTimeLimit) {
            this.workshiftWindowTimeLimit = workshiftWindowTimeLimit;
            return this;
        }

        public Builder workshiftWindowTimeUsed(long workshiftWindowTimeUsed) {
            this.workshiftWindowTimeUsed = workshiftWindowTimeUsed;
            return this;
        }

        public Builder workshiftWindowTimeRemaining(long workshiftWindowTimeRemaining) {
            this.workshiftWindowTimeRemaining = workshiftWindowTimeRemaining;
            return this;
        }

        public Builder workshiftDutyTimeLimit(long workshiftDutyTimeLimit) {
            this.workshiftDutyTimeLimit = workshiftDutyTimeLimit;
            return this;
        }

        public Builder workshiftDutyTimeUsed(long workshiftDutyTimeUsed) {
            this.workshiftDutyTimeUsed = workshiftDutyTimeUsed;
            return this;
        }

        public Builder workshiftDutyTimeRemaining(long workshiftDutyTimeRemaining) {
            this.workshiftDutyTimeRemaining = workshiftDutyTimeRemaining;
            return this;
        }

        public Builder dailyDutyTimeLimit(long dailyDutyTimeLimit) {
            this.dailyDutyTimeLimit = dailyDutyTimeLimit;
            return this;
        }

        public Builder dailyDutyTimeUsed(long dailyDutyTimeUsed) {
            this.dailyDutyTimeUsed = dailyDutyTimeUsed;
            return this;
        }

        public Builder dailyDutyTimeRemaining(long dailyDutyTimeRemaining) {
            this.dailyDutyTimeRemaining = dailyDutyTimeRemaining;
            return this;
        }

        public Builder dailyCheckpoint(long dailyCheckpoint) {
            this.dailyCheckpoint = dailyCheckpoint;
            return this;
        }

        /**
         * Each call copies the current values into a new independent result, so later builder
         * calls do not affect results already built.
         */
        public DailyDutyResult build() {
            return new DailyDutyResult(this);
        }
    }
}
