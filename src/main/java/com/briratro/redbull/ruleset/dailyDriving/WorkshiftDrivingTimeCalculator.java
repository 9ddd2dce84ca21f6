package com.briratro.redbull.ruleset.dailyDriving;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * This class can calculate driving regulations for driving time for a workshift based on the passed statuses.
 *
 */
public class WorkshiftDrivingTimeCalculator implements DrivingTimeCalculator {


    @Override
    public DrivingResult calculateTimes(DrivingTimeParams params) {

        long drivingTime = calculateDrivingTime((ArrayList<StatusChange>) params.getStatusesForWorkshift());
        long drivingTimeRemaining = params.getDrivingTimeLimit() - drivingTime;

        // The remaining time is clamped at zero. The used value is reported unclamped.
        if(drivingTimeRemaining < 0) drivingTimeRemaining = 0;

        return new DrivingResult.Builder()
                .drivingTimeLimit(params.getDrivingTimeLimit())
                .drivingTimeRemaining(drivingTimeRemaining)
                .drivingTimeUsed(drivingTime).build();
    }


    /**
     * Calculates the driving time in milliseconds. If the last status is driving, the time up to the current
     * device time is included.
     * @param statusChanges - An ordered statusList
     * @return The total driving time in milliseconds.
     */
    protected long calculateDrivingTime(ArrayList<StatusChange> statusChanges) {
        // The list must not be null, because there is no guard before size() is called. An empty
        // list yields 0.
        long drivingTime = 0;
        StatusChange scPrev = null;

        for (int i = 0; i < statusChanges.size(); i++) {
            StatusChange scCur = statusChanges.get(i);

            // Each driving interval runs from its own timestamp to the next status. Both
            // timestamps are in milliseconds.
            if (scPrev != null && RegulationUtils.isDriving(scPrev)) {
                drivingTime += (scCur.getTimeMillis() - scPrev.getTimeMillis());
            }

            // A trailing driving status counts up to the device's current time, so the result
            // changes between calls.
            if (i == (statusChanges.size() - 1) && RegulationUtils.isDriving(scCur)) {
                drivingTime += (TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis());
            }

            scPrev = scCur;
        }

        return drivingTime;
    }
}
