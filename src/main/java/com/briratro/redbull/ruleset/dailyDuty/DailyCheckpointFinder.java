package com.briratro.redbull.ruleset.dailyDuty;

/**
 *  The {@code DailyCheckpointFinder} interface is shared across classes used to calculate daily checkpoints
 *  for a duty day.
 */
public interface DailyCheckpointFinder {

    /**
     * This method can be used with {@code DailyCheckpointFinderParams} to calculate a freezeTime for the current user.
     * It also returns other values that might be necessary for calculating other rules within the duty day.
     * @param dailyCheckpointParams - A {@code DailyCheckpointFinderParams} object. If this object doesn't contain the
     *                              correct params required for calculation the method might not be able to return
     *                              values.
     * @return A populated DailyResetResult object with the latest freezeTime. The other values are calculated
     *              within the window of the new dailyCheckpoint.
     */
    DailyResetResult getDailyResetTimes(DailyCheckpointFinderParams dailyCheckpointParams);
}
