package com.briratro.redbull.ruleset.dailyDriving;

/**
 * The {@code DrivingTimeCalculator} interface is a basic interface for any classes that wish to calculate driving time
 * limits based on incoming statuses.
 *
 */
public interface DrivingTimeCalculator {

    /**
     * Calculate the times associated with driving time regulations. The {@code DrivingTimeParams} class attempts to
     * provide any values and lists that are required for calculating driving time regulations. All statuses should be
     * ordered with oldest first.
     * @param params - A valid {@code DrivingTimeParams} object may include values to aid in calculating driving time
     *               regulations. Depending on the TimeCalculator used, all and some of these values might be used. If
     *               required parameters are missing, the results may not be calculated correctly, and techniques for
     *               handling the error should be implemented.
     * @return A populated {@code DrivingResult} object that includes the driving time regulation values.
     */
    DrivingResult calculateTimes(DrivingTimeParams params);

}
