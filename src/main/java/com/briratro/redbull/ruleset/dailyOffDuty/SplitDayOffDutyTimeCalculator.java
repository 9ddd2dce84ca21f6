package com.briratro.redbull.ruleset.dailyOffDuty;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Splits a day's off-duty time into a compulsory part (all breaks of 30 minutes or more) and a
 * non-compulsory part (shorter qualifying breaks and the remainders of breaks at the day's edges).
 * All times are in milliseconds.
 */
public class SplitDayOffDutyTimeCalculator implements DayOffDutyTimeCalculator {


    @Override
    public DailyOffDutyResult getDayOffDutyTime(DailyOffDutyTimeParams params) {

        // compulsoryTime stays 0 when the day has no statuses, so in that case the whole
        // requirement is reported as remaining.
        long compulsoryTime = 0, nonCompulsoryTime = 0;

        // the list is used as an ArrayList so that items can be removed from it below
        ArrayList<StatusChange> statusListForDay = (ArrayList) params.getStatusesForDay();

        // A null list skips this block, and no other off-duty time is added for it below.
        if (statusListForDay != null && statusListForDay.size() > 0) {

            // if there is no off duty for the day at the beginning or the end of the day, then we need to get the
            // status before the day started and after the day finished

            compulsoryTime = getTotalOffDutyTimeForDay(statusListForDay, params.getDayEndTime().getMillis());


            //check to see if the list has an off duty status at the beginning of the day
            if (RegulationUtils.isOffDutyOrSB(statusListForDay.get(0))) {

                // With a single status the list is emptied by the removal below, and the
                // non-compulsory time is then set to the full limit at the empty-list check.
                if (statusListForDay.size() > 1) {
                    //the first one is off duty, and is the second one bigger than or equal to 30 mins
                    long breakTimeAtStartOfDay = (statusListForDay.get(1).getTimeMillis() - statusListForDay.get(0).getTimeMillis());
                    if (breakTimeAtStartOfDay >= 1800000L) {
                        //the break is >= 30 mins
                        //check if the break starting with the status prior to the beginning of the day reaches the compulsory break time
                        StatusChange statusPrior = params.getStatusPriorToToday();
                        if (statusPrior != null) {
                            // The break is measured from the status before the day to the day's
                            // second status. For example, prior at 22:00 and second status at
                            // 07:00 gives 9 hours.
                            long totalLengthOfBreak = (statusListForDay.get(1).getTimeMillis() - statusPrior.getTimeMillis());
                            if (totalLengthOfBreak >= params.getCompulsoryBreakTime()) {
                                //this break is also a compulsory break

                                DateTime endOfReset = new DateTime(DateTimeZone.UTC);
                                // The reset is taken as the first 8 hours of the break. Only the
                                // time after it counts as non-compulsory.
                                endOfReset = endOfReset.withMillis(statusPrior.getTimeMillis());
                                endOfReset = endOfReset.plus(28800000L); //the reset ends 8 hours after the prior status

                                //if the reset ends after the first status of the day, only the time after the reset is added
                                long addableTime;
                                if (endOfReset.getMillis() > statusListForDay.get(0).getTimeMillis()) {
                                    // For example, prior at 22:00 gives a reset end of 06:00. With
                                    // the second status at 07:00, 1 hour is added.
                                    addableTime = statusListForDay.get(1).getTimeMillis() - endOfReset.getMillis();
                                } else {
                                    addableTime = statusListForDay.get(1).getTimeMillis() - statusListForDay.get(0).getTimeMillis();
                                }
                                nonCompulsoryTime += addableTime;
                            } else {
                                nonCompulsoryTime += breakTimeAtStartOfDay;
                            }
                        } else {
                            // With no prior status, the whole start-of-day break counts as
                            // non-compulsory.
                            nonCompulsoryTime += breakTimeAtStartOfDay;
                        }
                    }
                }
                // The first status is always removed once it is off duty, even if nothing was
                // added. This keeps getOffDutyTime from counting it a second time.
                statusListForDay.remove(0);
            }

            // check if the list has an off duty status at the end of the day
            if (statusListForDay.size() > 0) {
                StatusChange finalStatusOfTheDay = statusListForDay.get(statusListForDay.size() - 1);
                if (RegulationUtils.isOffDutyOrSB(finalStatusOfTheDay)) {
                    // This is measured to the end of the day, not to the status after it.
                    long breakTimeAtEndOfDay = params.getDayEndTime().getMillis() - finalStatusOfTheDay.getTimeMillis();
                    if ((breakTimeAtEndOfDay >= 1800000L)) {
                        //we are considering this as a break
                        StatusChange statusAfter = params.getStatusAfterToday();
                        if (statusAfter != null) {
                            long totalLengthOfBreak = statusAfter.getTimeMillis() - finalStatusOfTheDay.getTimeMillis();
                            if (totalLengthOfBreak >= params.getCompulsoryBreakTime()) {
                                DateTime startOfReset = new DateTime(DateTimeZone.UTC);
                                startOfReset = startOfReset.withMillis(statusAfter.getTimeMillis());
                                // The reset is taken as the last 8 hours before the next status.
                                // Only the time from the final status up to that point counts. The
                                // result can be negative when the final status is less than 8
                                // hours before the next one.
                                startOfReset = startOfReset.minus(28800000L);
                                long addableTime = startOfReset.getMillis() - finalStatusOfTheDay.getTimeMillis();
                                nonCompulsoryTime += addableTime;
                            } else {
                                nonCompulsoryTime += breakTimeAtEndOfDay;
                            }

                        } else {
                            nonCompulsoryTime += breakTimeAtEndOfDay;
                        }
                    }
                    // Removing the last status keeps getOffDutyTime from seeing the edge break.
                    statusListForDay.remove(statusListForDay.size() - 1);
                }
            }


        }

        // An empty list means the day held only edge statuses, or one status. In that case the
        // non-compulsory need is treated as fully met, and any value added above is overwritten.
        if (statusListForDay != null && statusListForDay.isEmpty()) {
            nonCompulsoryTime = params.getNonCompulsoryBreakTime();
        } else if (statusListForDay != null) {
            //check other off duty time
            nonCompulsoryTime += getOffDutyTime(statusListForDay);
        }


        // The compulsory target is the sum of both limits. All qualifying off-duty time counts
        // toward it.
        long remainingCompulsoryTime = (params.getCompulsoryBreakTime() + params.getNonCompulsoryBreakTime()) - compulsoryTime;

        if (remainingCompulsoryTime < 0) {
            remainingCompulsoryTime = 0;
        }


        long remainingNonCompulsoryTime = params.getNonCompulsoryBreakTime() - nonCompulsoryTime;

        if (remainingNonCompulsoryTime < 0) {
            remainingNonCompulsoryTime = 0;
        }

        DailyOffDutyResult result = new DailyOffDutyResult.Builder()
                .compulsoryTimeLimit(params.getCompulsoryBreakTime())
                .compulsoryTimeUsed(compulsoryTime)
                .compulsoryTimeRemaining(remainingCompulsoryTime)
                .nonCompulsoryTimeLimit(params.getNonCompulsoryBreakTime())
                .nonCompulsoryTimeRemaining(remainingNonCompulsoryTime)
                .nonCompulsoryTimeUsed(nonCompulsoryTime)
                .build();


        return result;


    }

    @Override
    public DailyOffDutyResult getTwoDayOffDutyTime(DailyOffDutyTimeParams params) {
        // Over two days every qualifying break counts toward one combined requirement.
        long OFFDutyTime = 0;
        long TOTALBreakRequirement = params.getCompulsoryBreakTime() + params.getNonCompulsoryBreakTime();
        DailyOffDutyResult result;

        //There is no non-compulsory amount in this case

        ArrayList<StatusChange> statusListForDay =(ArrayList) params.getStatusesForDay();
        if (statusListForDay != null && statusListForDay.size() > 0) {
            OFFDutyTime = getTotalOffDutyTimeForDay(statusListForDay, params.getTwoDaysEndTime().getMillis());
        }

        long remainingOffDutyTime = TOTALBreakRequirement - OFFDutyTime;
        if (remainingOffDutyTime < 0) {
            remainingOffDutyTime = 0;

        }

        result = new DailyOffDutyResult.Builder()
                .compulsoryTimeLimit(TOTALBreakRequirement)
                .compulsoryTimeUsed(OFFDutyTime)
                .compulsoryTimeRemaining(remainingOffDutyTime)
                .build();

        return result;
    }

    /**
     * Loop through the list and add up all off duty periods of at least 30 minutes between transition points.
     * If the last item in the list is an off duty, then the time from it to the end point is added as well.
     */
    private long getTotalOffDutyTimeForDay(ArrayList<StatusChange> statusList, long dayEndTime) {
        StatusChange scPrev = null, scCur;
        long timeDiff, totalOffDutyTime = 0;

        for (int i = 0; i < statusList.size(); i++) {
            scCur = statusList.get(i);
            if (scPrev != null) {
                if (RegulationUtils.isOffDutyOrSB(scPrev)) {
                    timeDiff = scCur.getTimeMillis() - scPrev.getTimeMillis();
                    if (timeDiff >= 1800000L) {
                        totalOffDutyTime += timeDiff;
                    }
                }

            }

            if (i == statusList.size() - 1) {
                if (RegulationUtils.isOffDutyOrSB(scCur)) {
                    timeDiff = dayEndTime - scCur.getTimeMillis();
                    if (timeDiff >= 1800000L) {
                        totalOffDutyTime += timeDiff;
                    }
                }

            }

            scPrev = scCur;

        }

        return totalOffDutyTime;
    }

    /**
     * For non compulsory breaks, the amount of time that doesn't count is less than 30 mins or 8 hours or more
     */
    private long getOffDutyTime(ArrayList<StatusChange> statusList) {
        StatusChange scPrev = null, scCur;
        long timeDiff, totalOffDutyTime = 0;

        for (int i = 0; i < statusList.size(); i++) {
            scCur = statusList.get(i);
            if (scPrev != null) {
                if (RegulationUtils.isOffDutyOrSB(scPrev)) {
                    timeDiff = scCur.getTimeMillis() - scPrev.getTimeMillis();
                    if (timeDiff >= 1800000L && timeDiff < 28800000L) {
                        totalOffDutyTime += timeDiff;
                    }
                }

            }

            scPrev = scCur;
        }


        return totalOffDutyTime;
    }

}
