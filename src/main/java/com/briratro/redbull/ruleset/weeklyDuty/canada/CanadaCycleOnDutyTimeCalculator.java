/*
 * Computes Canadian cycle on-duty figures by running the standard weekly calculation first and
 * wrapping its result, then adding whether the 14-day status list contains a 24-hour break. For
 * rule cycle 2 it also walks that list to total on-duty and driving time since the most recent
 * break of at least 24 hours, counting the last status up to the current device time. Off-duty and
 * sleeper berth statuses are treated as one kind of break throughout.
 */
package com.briratro.redbull.ruleset.weeklyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.weeklyDuty.CycleOnDutyTimeParams;
import com.briratro.redbull.ruleset.weeklyDuty.SimpleWeeklyOnDutyTimeCalculator;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to compute Canadian cycle on-duty times.
 *
 */

public class CanadaCycleOnDutyTimeCalculator extends SimpleWeeklyOnDutyTimeCalculator {

    @Override
    public CanadaCycleOnDutyResult calculateTimes(CycleOnDutyTimeParams cycleOnDutyTimeParams) {
        CanadaCycleOnDutyResult cycleOnDutyResult = new CanadaCycleOnDutyResult(super.calculateTimes(cycleOnDutyTimeParams));

        // 24 hours in milliseconds
        cycleOnDutyResult.setHasTaken24HourBreak(RegulationUtils.hasBreakOfDuration(86400000L,
                cycleOnDutyTimeParams.getStatusesFor14DayCheck()));
        // The break checkpoint is the time of the first status in the list, so the list must hold
        // at least one status or get(0) throws.
        cycleOnDutyResult.setHasTaken24HourBreakCheckpointTime(cycleOnDutyTimeParams.getStatusesFor14DayCheck().get(0).getTimeMillis());

        // Other cycles leave the since-break values at zero.
        if (cycleOnDutyTimeParams.getRuleCycle() == 2) {
            CanadaCycleOnDutyResult nonReturnResult = getDutyTimeSince24HourBreak(cycleOnDutyTimeParams.getStatusesFor14DayCheck(), cycleOnDutyTimeParams.
                    getCycleOnDutySince24HourBreakLimit());

            cycleOnDutyResult.setDutyTimeSince24HourBreakCheckpointTime(nonReturnResult.getDutyTimeSince24HourBreakCheckpointTime());
            cycleOnDutyResult.setDutyTimeSince24HourBreak(nonReturnResult.getDutyTimeSince24HourBreak());
            cycleOnDutyResult.setDutyTimeSince24HourBreakLimit(nonReturnResult.getDutyTimeSince24HourBreakLimit());
        }

        return cycleOnDutyResult;
    }

    /**
     * Returns the on-duty time since the last 24-hour break, the given limit unchanged, and the
     * checkpoint from which that time is counted; a null or empty list gives zero time and a zero
     * checkpoint.
     */
    public CanadaCycleOnDutyResult getDutyTimeSince24HourBreak(List<StatusChange> eventList, long dutyTimeLimit) {
        long checkpointTime = 0;
        long timeSince24HourBreak = 0;

        if (eventList != null && eventList.size() > 0) {
            ArrayList<StatusChange> statusChangeEventsList = new ArrayList<>();
            //filter out consecutive off duty's keeping the first one
            StatusChange previousEvent = eventList.get(0);
            statusChangeEventsList.add(eventList.get(0));

            // An event is dropped only when it and the raw event before it are both breaks. For
            // example, OFF at 0h, SB at 5h, OFF at 9h and ON at 30h keep OFF at 0h and ON at 30h,
            // so the break is measured as one 30-hour run.
            for (int x = 1; x < eventList.size(); x++) {
                if (!RegulationUtils.isOffDutyOrSB(previousEvent) || !RegulationUtils.isOffDutyOrSB(eventList.get(x))) {
                    statusChangeEventsList.add(eventList.get(x));
                }
                previousEvent = eventList.get(x);
            }


            previousEvent = null;
            StatusChange currentEvent;

            long totalOnDuty = 0;
            long accumulatedTimeOffDuty = 0;
            //Off duty segments under 24 hours do not count towards reset.

            checkpointTime = statusChangeEventsList.get(0).getTimeMillis();

            for (int i = 0; i < statusChangeEventsList.size(); i++) {
                currentEvent = statusChangeEventsList.get(i);

                if (previousEvent != null) {
                    // Break (OFF-DUTY or SB)
                    if (RegulationUtils.isOffDutyOrSB(currentEvent)) {
                        if (RegulationUtils.isOnDutyOrDriving(previousEvent)) {
                            totalOnDuty += currentEvent.getTimeMillis() - previousEvent.getTimeMillis();
                            // Clearing here keeps breaks that are split by work from adding up
                            // toward 24 hours.
                            accumulatedTimeOffDuty = 0;
                        }//Else nothing
                    }
                    //Work (ON-DUTY or DRIVING)
                    else if (RegulationUtils.isOnDutyOrDriving(currentEvent)) {
                        if (RegulationUtils.isOffDutyOrSB(previousEvent)) {
                            // A break that ends in work adds its length; reaching 24 hours clears
                            // the on-duty total and moves the checkpoint to the time work resumed.
                            accumulatedTimeOffDuty += currentEvent.getTimeMillis() - previousEvent.getTimeMillis();

                            // 24 hours in milliseconds
                            if (accumulatedTimeOffDuty >= 86400000L) {
                                totalOnDuty = 0;

                                checkpointTime = currentEvent.getTimeMillis();
                            }
                        } else if (RegulationUtils.isOnDutyOrDriving(previousEvent)) {
                            totalOnDuty += currentEvent.getTimeMillis() - previousEvent.getTimeMillis();
                            accumulatedTimeOffDuty = 0;
                        }
                    }
                }

                // Last event, also when it is the only one
                if (i == statusChangeEventsList.size() - 1) {
                    // The last status runs until the current device time; for example, ON at 10:00
                    // with the device at 12:00 adds two hours of on-duty time.
                    long segmentDuration = TimeProvider.getInstance().getCurrentDeviceTimeMillis()
                            - currentEvent.getTimeMillis();

                    if (RegulationUtils.isOnDutyOrDriving(currentEvent)) {
                        totalOnDuty += segmentDuration;
                        accumulatedTimeOffDuty = 0;
                    } else {
                        // An ongoing break that has already lasted 24 hours resets the total.
                        accumulatedTimeOffDuty += segmentDuration;

                        // 24 hours in milliseconds
                        if (accumulatedTimeOffDuty >= 86400000L) {
                            totalOnDuty = 0;

                            // The checkpoint becomes the current device time, since the ongoing
                            // break already meets 24 hours.
                            checkpointTime = currentEvent.getTimeMillis() + segmentDuration;
                        }
                    }
                }

                previousEvent = currentEvent;

            }

            timeSince24HourBreak = totalOnDuty;
        }

        CanadaCycleOnDutyResult cycleOnDutyResult = new CanadaCycleOnDutyResult(
                timeSince24HourBreak,
                dutyTimeLimit,
                checkpointTime);

        return cycleOnDutyResult;
    }

}
