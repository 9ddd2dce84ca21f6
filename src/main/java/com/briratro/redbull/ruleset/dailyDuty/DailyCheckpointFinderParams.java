/*
 * Immutable bundle of break-time thresholds and a status list that is handed to a
 * DailyCheckpointFinder to compute a freeze time. It can only be built through its Builder, where
 * every duration defaults to 0 and the status list defaults to an empty ArrayList, so unset fields
 * reach the finder as zero instead of failing. The list is stored by reference, so changes made to
 * it after build are visible through getStatusList.
 */
package com.briratro.redbull.ruleset.dailyDuty;

import com.briratro.redbull.model.StatusChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates all the parameters necessary for calculating a freezeTime for a given duty day.
 */
public class DailyCheckpointFinderParams {

   /**
    * These values are stored as passed. Nothing here keeps them non-negative or keeps the minimum
    * split duration at or below the maximum, so callers must ensure this.
    */
   private final long compulsoryBreakTime;
   private final long nonCompulsoryBreakTime;
   private final long totalBreakTime;
   private final long totalSplitBreakDurationRequirement;
   private final long maximumSplitBreakDuration;
   private final long minimumSplitBreakDuration;

   private final List<StatusChange> statusList;

    /**
     * Copies each builder value. The fields are final, so the object cannot change after build
     * except through the shared list.
     */
    private DailyCheckpointFinderParams(Builder builder) {
        this.compulsoryBreakTime = builder.compulsoryBreakTime;
        this.nonCompulsoryBreakTime = builder.nonCompulsoryBreakTime;
        this.totalBreakTime = builder.totalBreakTime;
        this.totalSplitBreakDurationRequirement = builder.totalSplitBreakDurationRequirement;
        this.statusList = builder.statusList;
        this.maximumSplitBreakDuration = builder.maximumSplitBreakDuration;
        this.minimumSplitBreakDuration = builder.minimumSplitBreakDuration;
    }

    public long getCompulsoryBreakTime() {
        return compulsoryBreakTime;
    }

    public long getNonCompulsoryBreakTime() {
        return nonCompulsoryBreakTime;
    }

    public long getTotalBreakTime() {
        return totalBreakTime;
    }

    public long getMaximumSplitBreakDuration() {
        return maximumSplitBreakDuration;
    }

    public long getMinimumSplitBreakDuration() {
        return minimumSplitBreakDuration;
    }

    public long getTotalSplitBreakDurationRequirement() {
        return totalSplitBreakDurationRequirement;
    }

    public List<StatusChange> getStatusList() {
        return statusList;
    }

    /**
     * Setters return the builder for chaining and may be called in any order; for each field, the
     * last call wins.
     */
    public static class Builder {
        private long compulsoryBreakTime = 0;
        private long nonCompulsoryBreakTime = 0;
        private long totalBreakTime = 0;
        private long totalSplitBreakDurationRequirement = 0;
        private long maximumSplitBreakDuration = 0;
        private long minimumSplitBreakDuration = 0;
        /**
         * Each builder gets its own fresh empty list, so builders never share a default list;
         * passing null to statusList replaces it with null.
         */
        private List<StatusChange> statusList = new ArrayList<>();

        public Builder totalBreakTime(long totalBreakTime) {
            this.totalBreakTime = totalBreakTime;
            return this;
        }

        public Builder totalSplitBreakDurationRequirement(long totalSplitBreakDurationRequirement) {
            this.totalSplitBreakDurationRequirement = totalSplitBreakDurationRequirement;
            return this;
        }

        public Builder compulsoryBreakTime(long compulsoryBreakTime) {
            this.compulsoryBreakTime = compulsoryBreakTime;
            return this;
        }

        public Builder nonCompulsoryBreakTime(long nonCompulsoryBreakTime) {
            this.nonCompulsoryBreakTime = nonCompulsoryBreakTime;
            return this;
        }

        public Builder statusList(List<StatusChange> statusList) {
            this.statusList = statusList;
            return this;
        }

        /**
         * The setter names are shortened to max and min, while the fields and getters use maximum
         * and minimum.
         */
        public Builder maxSplitBreakDuration(long maximumSplitBreakDuration) {
            this.maximumSplitBreakDuration = maximumSplitBreakDuration;
            return this;
        }

        public Builder minSplitBreakDuration(long minimumSplitBreakDuration) {
            this.minimumSplitBreakDuration = minimumSplitBreakDuration;
            return this;
        }

        public DailyCheckpointFinderParams build() {
            return new DailyCheckpointFinderParams(this);
        }

    }
}
