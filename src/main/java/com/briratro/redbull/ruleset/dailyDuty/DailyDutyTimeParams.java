/*
 * Immutable input for daily duty calculators, holding a duty time limit, a window time limit,
 * workshift and day status lists, and a split flag. It can only be created through its Builder,
 * which has no required arguments, so a caller that never calls statusesForWorkshift gets null
 * there, while the day list defaults to an empty ArrayList. Lists are stored by reference, not
 * copied.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is a simple parameter object that holds values used to determine the values that should be returned from a
 * daily duty time calculation. It encapsulates the raw values required for calculation.
 */
public class DailyDutyTimeParams {

    private final long dailyDutyTimeLimit;
    private final long dailyDutyWindowTimeLimit;
    private final List<StatusChange> statusesForWorkshift;
    private final List<StatusChange> statusesForDay;
    /**
     * Defaults to false and is carried as given; nothing here checks it against the status lists.
     */
    private final boolean isTimeSplit;

    private DailyDutyTimeParams(Builder builder) {
        this.dailyDutyTimeLimit = builder.dailyDutyTimeLimit;
        this.dailyDutyWindowTimeLimit = builder.dailyDutyWindowTimeLimit;
        this.statusesForWorkshift = builder.statusesForWorkshift;
        this.statusesForDay = builder.statusesForDay;
        this.isTimeSplit = builder.isTimeSplit;
    }

    public long getDailyDutyTimeLimit() {
        return dailyDutyTimeLimit;
    }

    public long getDailyDutyWindowTimeLimit() {
        return dailyDutyWindowTimeLimit;
    }

    public List<StatusChange> getStatusesForWorkshift() {
        return statusesForWorkshift;
    }

    public List<StatusChange> getStatusesForDay() {
        return statusesForDay;
    }

    public boolean isTimeSplit() {
        return isTimeSplit;
    }

    public static class Builder {
        /**
         * Both limits default to 0 when their setters are not called.
         */
        private long dailyDutyTimeLimit;
        private long dailyDutyWindowTimeLimit;
        /**
         * This field has no default, unlike statusesForDay, so it is null until
         * statusesForWorkshift is called.
         */
        private List<StatusChange> statusesForWorkshift;
        private List<StatusChange> statusesForDay = new ArrayList<>();
        private boolean isTimeSplit = false;

        public Builder dailyDutyWindowTimeLimit(long dailyDutyWindowTimeLimit) {
            this.dailyDutyWindowTimeLimit = dailyDutyWindowTimeLimit;
            return this;
        }

        public Builder dailyDutyTimeLimit(long dailyDutyTimeLimit) {
            this.dailyDutyTimeLimit = dailyDutyTimeLimit;
            return this;
        }

        public Builder statusesForWorkshift(List<StatusChange> statusesForWorkshift) {
            this.statusesForWorkshift = statusesForWorkshift;
            return this;
        }

        public Builder statusesForDay(List<StatusChange> statusesForDay) {
            this.statusesForDay = statusesForDay;
            return this;
        }

        public Builder isTimeSplit(boolean isTimeSplit) {
            this.isTimeSplit = isTimeSplit;
            return this;
        }

        /**
         * Each call builds a new params object from the current builder values.
         */
        public DailyDutyTimeParams build() {
            return new DailyDutyTimeParams(this);
        }
    }
}
