/*
 * Immutable carrier for a driving-time calculation. The calculators fill a Builder and call build,
 * and callers read the workshift limit, used and remaining values, the extension flag, and the day
 * used and remaining values through getters. Any value a calculator never sets keeps the builder
 * default of 0 or false, so a workshift-only result reports zero day figures.
 */
package com.briratro.redbull.ruleset.dailyDriving;

public class DrivingResult {

    private final long drivingTimeLimit;
    private final long drivingTimeUsed;
    private final long drivingTimeRemaining;
    /**
     * True only when an extension calculator found the workshift driving time extended;
     * calculators that never set it leave it false.
     */
    private final boolean isTimeExtended;

    /**
     * Only the two day-and-workshift calculators fill the day figures; in every other result they
     * stay 0.
     */
    private final long dayDrivingTimeUsed;
    private final long dayDrivingTimeRemaining;

    /**
     * Copies every builder field, so later builder calls do not change a result that is already
     * built.
     */
    private DrivingResult(Builder builder) {
        this.drivingTimeLimit = builder.drivingTimeLimit;
        this.drivingTimeUsed = builder.drivingTimeUsed;
        this.drivingTimeRemaining = builder.drivingTimeRemaining;
        this.isTimeExtended = builder.isTimeExtended;

        this.dayDrivingTimeUsed = builder.dayDrivingTimeUsed;
        this.dayDrivingTimeRemaining = builder.dayDrivingTimeRemaining;
    }

    public long getDrivingTimeLimit() {
        return drivingTimeLimit;
    }

    public long getDrivingTimeUsed() {
        return drivingTimeUsed;
    }

    public long getDrivingTimeRemaining() {
        return drivingTimeRemaining;
    }

    public boolean isTimeExtended() {
        return isTimeExtended;
    }

    public long getDayDrivingTimeUsed() {
        return dayDrivingTimeUsed;
    }

    public long getDayDrivingTimeRemaining() {
        return dayDrivingTimeRemaining;
    }

    /**
     * Setters return the builder for chaining, and build can be called more than once, each call
     * giving a new snapshot.
     */
    public static class Builder {
        private long drivingTimeLimit;
        private long drivingTimeUsed;
        private long drivingTimeRemaining;
        private boolean isTimeExtended;

        private long dayDrivingTimeUsed;
        private long dayDrivingTimeRemaining;

        public Builder drivingTimeLimit(long drivingTimeLimit) {
            this.drivingTimeLimit = drivingTimeLimit;
            return this;
        }

        public Builder drivingTimeUsed(long drivingTimeUsed) {
            this.drivingTimeUsed = drivingTimeUsed;
            return this;
        }

        public Builder drivingTimeRemaining(long drivingTimeRemaining) {
            this.drivingTimeRemaining = drivingTimeRemaining;
            return this;
        }

        public Builder isTimeExtended(boolean isTimeExtended) {
            this.isTimeExtended = isTimeExtended;
            return this;
        }

        public Builder dayDrivingTimeUsed(long dayDrivingTimeUsed) {
            this.dayDrivingTimeUsed = dayDrivingTimeUsed;
            return this;
        }

        public Builder dayDrivingTimeRemaining(long dayDrivingTimeRemaining) {
            this.dayDrivingTimeRemaining = dayDrivingTimeRemaining;
            return this;
        }

        public DrivingResult build() {
            return new DrivingResult(this);
        }
    }
}
