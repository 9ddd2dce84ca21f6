package com.briratro.redbull.ruleset.dailyDriving;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;

/**
 * This class can calculate driving regulations for driving time based on the passed statuses. In addition,
 * this implementation is able to support workshift driving time extensions.
 *
 */
public class ExtensionDrivingTimeCalculator implements DrivingTimeCalculator  {

    @Override
    public DrivingResult calculateTimes(DrivingTimeParams params) {

        // The statuses are cast to ArrayList, so the params list must be an ArrayList.
        ArrayList<StatusChange> statusList = (ArrayList<StatusChange>) params.getStatusesForWorkshift();

        // Extension status is decided from the workshift statuses only.
        boolean drivingTimeExtended = RegulationUtils.isDrivingTimeExtended(statusList);
        long drivingTime = calculateDrivingTime(statusList);

        long drivingTimeLimit = params.getDrivingTimeLimit();

        if(drivingTimeExtended) {
            // The extension is added to the base limit. For example, 13h plus 2h gives a limit of
            // 15h.
            drivingTimeLimit = params.getDrivingTimeLimit() + params.getExtensionTime();
        }

        long drivingTimeRemaining = drivingTimeLimit - drivingTime;

        // The remaining time is clamped at zero, while drivingTimeUsed still reports the full
        // amount.
        if(drivingTimeRemaining < 0) drivingTimeRemaining = 0;

        return new DrivingResult.Builder()
            .drivingTimeLimit(drivingTimeLimit)
            .drivingTimeRemaining(drivingTimeRemaining)
            .drivingTimeUsed(drivingTime)
            .isTimeExtended(drivingTimeExtended)
            .build();
    }

    /**
     * Calculates the driving time in milliseconds. If the last status is driving, the time up to the current
     * device time is included.
     * @param statusList - An ordered statusList
     * @return The total driving time in milliseconds.
     */
    protected long calculateDrivingTime(ArrayList<StatusChange> statusList) {

        long drivingTime = 0;
        StatusChange scPrev = null;

        // A null or empty list yields 0 driving time.
        if (statusList != null && statusList.size() > 0) {

            for (int i = 0; i < statusList.size(); i++) {

                StatusChange scCur = statusList.get(i);

                // Each driving status counts until the next status starts. For example, driving at
                // 10:00 followed by off-duty at 11:30 adds 1.5h.
                if (scPrev != null && RegulationUtils.isDriving(scPrev)) {
                    drivingTime += (scCur.getTimeMillis() - scPrev.getTimeMillis());
                }

                // If the final status is driving, it is open-ended and counts up to the current
                // device time.
                if (i == (statusList.size() - 1) && RegulationUtils.isDriving(scCur)) {
                    drivingTime += (TimeProvider.getInstance().getCurrentDeviceTimeMillis() - scCur.getTimeMillis());
                }

                scPrev = scCur;
            }
        }

        return drivingTime;
    }


}
