/*
 * Adds a calendar-day driving figure to the workshift one. The parent sums driving intervals over
 * the workshift statuses, the inherited summing then runs over the day statuses against the same
 * limit, and both sets of values are merged into one result.
 */
package com.briratro.redbull.ruleset.dailyDriving;

import com.briratro.redbull.model.StatusChange;

import java.util.ArrayList;

/**
 * This class can calculate driving regulations for driving time for the workshift and day based on the passed
 * statuses.
 *
 */
public class DayAndWorkshiftDrivingTimeCalculator extends WorkshiftDrivingTimeCalculator {

    @Override
    public DrivingResult calculateTimes(DrivingTimeParams params) {

        DrivingResult workshiftResult = super.calculateTimes(params);

        long dayDrivingTimeUsed = calculateDrivingTime((ArrayList<StatusChange>) params.getStatusesForDay());
        long dayDrivingTimeRemaining = params.getDrivingTimeLimit() - dayDrivingTimeUsed;

        // Clamps overuse to zero: with limit 600 and 650 used this gives 0, not -50.
        if (dayDrivingTimeRemaining < 0) dayDrivingTimeRemaining = 0;

        // isTimeExtended is not set here, so it stays false.
        return new DrivingResult.Builder()
                .drivingTimeLimit(workshiftResult.getDrivingTimeLimit())
                .drivingTimeRemaining(workshiftResult.getDrivingTimeRemaining())
                .drivingTimeUsed(workshiftResult.getDrivingTimeUsed())
                .dayDrivingTimeRemaining(dayDrivingTimeRemaining)
                .dayDrivingTimeUsed(dayDrivingTimeUsed).build();
    }

}
