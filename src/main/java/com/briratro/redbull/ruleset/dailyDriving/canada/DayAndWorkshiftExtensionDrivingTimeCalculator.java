/*
 * Combines the extension workshift calculation with a calendar-day figure. The parent yields the
 * possibly extended workshift limit, used and remaining values and the extension flag, then the
 * inherited null-tolerant summing runs over the day statuses, and all values are merged into one
 * result.
 */
package com.briratro.redbull.ruleset.dailyDriving.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.dailyDriving.DrivingResult;
import com.briratro.redbull.ruleset.dailyDriving.DrivingTimeParams;
import com.briratro.redbull.ruleset.dailyDriving.ExtensionDrivingTimeCalculator;

import java.util.ArrayList;

/**
 * This class can calculate driving regulations for driving time for a workshift and day based on the passed statuses.
 *
 */
public class DayAndWorkshiftExtensionDrivingTimeCalculator extends ExtensionDrivingTimeCalculator {


    @Override
    public DrivingResult calculateTimes(DrivingTimeParams params) {

        DrivingResult workshiftResult = super.calculateTimes(params);

        long dayDrivingTimeUsed = calculateDrivingTime((ArrayList<StatusChange>) params.getStatusesForDay());
        // The day limit is the base limit without extension time: with limit 600 and extension
        // 120, the day remaining is still 600 minus the day time used.
        long dayDrivingTimeRemaining = params.getDrivingTimeLimit() - dayDrivingTimeUsed;

        if (dayDrivingTimeRemaining < 0) dayDrivingTimeRemaining = 0;

        return new DrivingResult.Builder()
                .drivingTimeLimit(workshiftResult.getDrivingTimeLimit())
                .drivingTimeRemaining(workshiftResult.getDrivingTimeRemaining())
                .drivingTimeUsed(workshiftResult.getDrivingTimeUsed())
                .dayDrivingTimeRemaining(dayDrivingTimeRemaining)
                .dayDrivingTimeUsed(dayDrivingTimeUsed)
                .isTimeExtended(workshiftResult.isTimeExtended())
                .build();
    }

}
