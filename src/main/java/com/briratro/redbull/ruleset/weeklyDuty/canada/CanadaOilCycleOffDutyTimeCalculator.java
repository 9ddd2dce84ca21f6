/*
 * Computes off-duty figures for the Canadian oil cycle from two status lists, one covering 24 days
 * and one covering 23 days. The same summing pass runs over each list. The 24-day pass supplies
 * the used time, limit, remaining time and reset flag, and the 23-day pass supplies only its used
 * time. A third walk over the 24-day list measures the time from the last 24-hour break to the day
 * start. Off-duty and sleeper berth statuses are merged into one run before every walk.
 */
package com.briratro.redbull.ruleset.weeklyDuty.canada;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.weeklyDuty.CycleOffDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyTimeCalculator;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyTimeParams;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.List;

public class CanadaOilCycleOffDutyTimeCalculator implements WeeklyOffDutyTimeCalculator {

    /**
     * This calculates the 23Days and 24Days values for canada oil cycle
     *
     * @param ruleParams cycle off duty rule parameters
     * @return the computed cycle off duty result
     */
    @Override
    public CycleOffDutyResult calculateTimes(WeeklyOffDutyTimeParams ruleParams) {
        // The casts need the lists to be ArrayList instances at run time, and the 24-day list must
        // not be empty because its first status gives the cycle checkpoint.
        ArrayList<StatusChange> _24StatusList = (ArrayList<StatusChange>) ruleParams.getStatusesFor24DayCheck();
        CycleOffDutyResult cycleOffDutyResult24 = calculateCycleOffDutyResult(_24StatusList);

        ArrayList<StatusChange> _23StatusList = (ArrayList<StatusChange>) ruleParams.getStatusesFor23DayCheck();
        CycleOffDutyResult cycleOffDutyResult23 = calculateCycleOffDutyResult(_23StatusList);

        // statusForReset is never set, so results from this class return null for it.
        return new CanadaCycleOffDutyResult.Builder().offDutyTimeLimit(cycleOffDutyResult24.getOffDutyTimeLimit()).
                offDutyTimeRemaining(cycleOffDutyResult24.getOffDutyTimeRemaining()).
                offDutyTimeUsed(cycleOffDutyResult24.getOffDutyTimeUsed()).
                isShouldAllowReset(cycleOffDutyResult24.isShouldAllowReset()).
                cycleCheckpointTime(_24StatusList.get(0).getTimeMillis()).
                timeSince24HourBreak(getDutyTimeSince24HourBreak(_24StatusList, ruleParams.getDayStartTime())).
                offDutyTime23Days(cycleOffDutyResult23.getOffDutyTimeUsed()).
                build();
    }

    /**
     * Sums the lengths of break runs that end in a non-break status, each passed through
     * RegulationUtils.roundTimeToDay. Whatever the list holds, the limit is fixed at 72 hours, the
     * remaining time at zero and the reset flag at false.
     */
    private WeeklyOffDutyResult calculateCycleOffDutyResult(List<StatusChange> statusChangesList) {
        long offDutyTimeCumulative = 0;
        if (statusChangesList != null && statusChangesList.size() > 0) {
            ArrayList<StatusChange> statusChangeEventsList = new ArrayList<>();
            //filter out consecutive off duty's keeping the first one
            StatusChange previousEvent = statusChangesList.get(0);
            statusChangeEventsList.add(statusChangesList.get(0));

            for (int x = 1; x < statusChangesList.size(); x++) {

                // Adjacent off-duty or sleeper statuses are merged, and the sum below treats
                // them alike.
                if (!RegulationUtils.isOffDutyOrSB(previousEvent) || !RegulationUtils.isOffDutyOrSB(statusChangesList.get(x))) {
                    statusChangeEventsList.add(statusChangesList.get(x));
                }

                previousEvent = statusChangesList.get(x);
            }

            previousEvent = null;
            StatusChange currentEvent;

            for (int i = 0; i < statusChangeEventsList.size(); i++) {
                currentEvent = statusChangeEventsList.get(i);

                if (previousEvent != null) {

                    // A period counts only when an off-duty or sleeper status gives way to a status
                    // that is neither.
                    if (!RegulationUtils.isOffDutyOrSB(currentEvent) && RegulationUtils.isOffDutyOrSB(previousEvent)) {

                        // A break still open at the end of the list adds nothing: OFF at 0h, ON at
                        // 26h and OFF at 30h count only roundTimeToDay of 26 hours.
                        offDutyTimeCumulative += RegulationUtils.roundTimeToDay(currentEvent.getTimeMillis() - previousEvent.getTimeMillis());
                    }
                }

                previousEvent = currentEvent;
            }
        }

        // limit is 72 hours in milliseconds
        return new WeeklyOffDutyResult.Builder().
                isShouldAllowReset(false).
                offDutyTimeLimit(259200000L).
                offDutyTimeRemaining(0L).
                offDutyTimeUsed(offDutyTimeCumulative).
                build();
    }

    /*
        This is needed to return the duty time since a 24 break checkpoint
     */
    private long getDutyTimeSince24HourBreak(List<StatusChange> eventList, long dayStartTime) {
        // As in the on-duty calculator, off-duty and sleeper berth time make one run.
        long checkpointTime;
        // Length of the current break run; it restarts at zero whenever a break begins after work.
        long offDutyTimeForReset = 0;
        // If no status is on-duty or driving, this stays false and the method returns zero.
        boolean driveFound = false;

        if (eventList != null && eventList.size() > 0) {
            ArrayList<StatusChange> statusChangeEventsList = new ArrayList<>();
            //filter out consecutive off duty's keeping the first one
            StatusChange previousEvent = eventList.get(0);

            if (RegulationUtils.isOnDutyOrDriving(previousEvent)) {
                driveFound = true;
            }

            statusChangeEventsList.add(eventList.get(0));

            for (int x = 1; x < eventList.size(); x++) {
                if (!RegulationUtils.isOffDutyOrSB(previousEvent) || !RegulationUtils.isOffDutyOrSB(eventList.get(x))) {
                    statusChangeEventsList.add(eventList.get(x));
                }

                previousEvent = eventList.get(x);
            }

            previousEvent = null;
            StatusChange currentEvent;

            // Without a qualifying 24-hour break, the checkpoint stays at the first kept status.
            checkpointTime = statusChangeEventsList.get(0).getTimeMillis();

            for (int i = 0; i < statusChangeEventsList.size(); i++) {
                currentEvent = statusChangeEventsList.get(i);

                if (RegulationUtils.isOnDutyOrDriving(currentEvent)) {
                    driveFound = true;
                }

                if (previousEvent != null) {
                    // Break (OFF-DUTY or SB)
                    if (RegulationUtils.isOffDutyOrSB(currentEvent)) {
                        if (!RegulationUtils.isOffDutyOrSB(previousEvent)) {
                            offDutyTimeForReset = 0;
                        }//Else nothing
                    }
                    //Work (ON-DUTY or DRIVING)
                    else if (!RegulationUtils.isOffDutyOrSB(currentEvent)) {
                        if (RegulationUtils.isOffDutyOrSB(previousEvent)) {
                            // Unlike the on-duty calculator, no on-duty total is kept here; a
                            // break of 24 hours or more only moves the checkpoint to the time work
                            // resumes.
                            offDutyTimeForReset += currentEvent.getTimeMillis() - previousEvent.getTimeMillis();

                            // 24 hours in milliseconds
                            if (offDutyTimeForReset >= 86400000L) {

                                checkpointTime = currentEvent.getTimeMillis();
                            }
                        } else if (!RegulationUtils.isOffDuty(previousEvent)) {
                            offDutyTimeForReset = 0;
                        }
                    }

                    // Last event
                    if (i == statusChangeEventsList.size() - 1) {
                        // The last status runs until the current device time, so the break counter
                        // takes in the time elapsed since that status; work as the last status
                        // clears it.
                        long segmentDuration = TimeProvider.getInstance().getCurrentDeviceTimeMillis()
                                - currentEvent.getTimeMillis();

                        // An ongoing break that has already lasted 24 hours moves the checkpoint.
                        if (RegulationUtils.isOffDutyOrSB(currentEvent)) {
                            offDutyTimeForReset += segmentDuration;
                            if (offDutyTimeForReset >= 86400000L) {
                                // The checkpoint becomes the current device time.
                                checkpointTime = currentEvent.getTimeMillis() + segmentDuration;
                            }
                        } else {
                            offDutyTimeForReset = 0;
                        }
                    }
                }

                previousEvent = currentEvent;

            }
            if (driveFound) {
                // Gives the time from the checkpoint to dayStartTime; for example, a checkpoint at
                // 08:00 and a day start at 00:00 the next day give 16 hours. The value is negative
                // when the checkpoint lies after dayStartTime, as when an ongoing break has moved
                // it to the current time.
                return dayStartTime - checkpointTime;
            }
        }

        return 0;
    }

}
