/*
 * Immutable input for the driving-time calculators, built through a Builder whose constructor
 * requires the limit and the workshift statuses, while day statuses and extension time are
 * optional. The lists are stored by reference as given, and the calculators cast them to
 * ArrayList.
 */
package com.briratro.redbull.ruleset.dailyDriving;

import com.briratro.redbull.model.StatusChange;

import java.util.ArrayList;
import java.util.List;

public class DrivingTimeParams {

    private final long drivingTimeLimit;
    private final List<StatusChange> statusesForWorkshift;
    private final List<StatusChange> statusesForDay;
    /**
     * Added to the limit only when the extension calculator detects an extended workshift.
     */
    private final long extensionTime;

    private DrivingTimeParams(Builder builder) {
        this.drivingTimeLimit = builder.drivingTimeLimit;
        this.statusesForWorkshift = builder.statusesForWorkshift;
        this.statusesForDay = builder.statusesForDay;
        this.extensionTime = builder.extensionTime;
    }

    public long getExtensionTime() {
        return extensionTime;
    }

    public long getDrivingTimeLimit() {
        return drivingTimeLimit;
    }

    public List<StatusChange> getStatusesForWorkshift() {
        return statusesForWorkshift;
    }

    public List<StatusChange> getStatusesForDay() {
        return statusesForDay;
    }

    public static class Builder {
        private long drivingTimeLimit;
        private List<StatusChange> statusesForWorkshift;
        /**
         * Defaults to an empty ArrayList, so the day calculators, which cast to ArrayList, count 0
         * day driving when no day statuses are supplied.
         */
        private List<StatusChange> statusesForDay = new ArrayList<>();
        /**
         * Because the default is zero, an extended limit equals the base limit unless a value is
         * supplied.
         */
        private long extensionTime = 0;

        public Builder(long drivingTimeLimit, List<StatusChange> statusesForWorkshift) {
            this.drivingTimeLimit = drivingTimeLimit;
            this.statusesForWorkshift = statusesForWorkshift;
        }

        public Builder extensionTime(long extensionTime) {
            this.extensionTime = extensionTime;
            return this;
        }

        public Builder statusesForDay(List<StatusChange> statusesForDay) {
            this.statusesForDay = statusesForDay;
            return this;
        }

        public DrivingTimeParams build() {
            return new DrivingTimeParams(this);
        }
    }
}
