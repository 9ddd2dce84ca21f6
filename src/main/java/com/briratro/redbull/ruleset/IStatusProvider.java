package com.briratro.redbull.ruleset;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetResult;

import java.util.List;

import org.joda.time.DateTime;

/**
 * An interface suitable for providing for status information
 */
public interface IStatusProvider {

    /**
     * Unlike the "after time" lookups below, this one keeps statuses that start exactly at
     * dateTime.
     */
    List<StatusChange> getAllStatusesAfterAndIncludingTime(DateTime dateTime);

    /**
     * The result is scoped by the given reset result rather than by a calendar day.
     */
    List<StatusChange> getStatusesForDailyTimeCalculation(DailyResetResult dailyResetResult);

    List<StatusChange> getStatusesForDailyCheckpoint();

    /**
     * Return the set of status changes that the weekly duty calculation should apply to, given the presence of an off
     * duty deferral associated with the supplied dateTime.
     *
     * @return A set of status changes.
     */
    List<StatusChange> getStatusesForWeeklyDutyCalculation(int shiftWeek, DateTime dateTime);

    /**
     * Return the set of status changes that the weekly off duty calculation should apply to, given the presence of an off
     * duty deferral associated with the supplied dateTime.
     *
     * @return A set of status changes.
     */
    List<StatusChange> getStatusesForWeeklyOffDutyCalculation(int shiftWeek, DateTime dateTime);

    /**
     * Return the set of status changes occurring before and after the supplied datetime
     */
    List<StatusChange> getStatusesForTwoDays(DateTime dateTime);

    /**
     * Gets the status prior to a given time
     */
    StatusChange getStatusPriorToTime(DateTime dateTime);

    /**
     * Returns the status after a given time.
     * Status which begin at exactly the provided time are excluded
     */
    StatusChange getStatusAfterTime(DateTime dateTime);

    /**
     * Returns the first driving status encountered after the given time.
     * Status which begin at exactly the provided time are excluded
     */
    StatusChange getDrivingStatusAfterTime(DateTime dateTime);

    /**
     * Returns the first non driving status encountered after the given time.
     * Status which begin at exactly the provided time are excluded
     */
    StatusChange getNonDrivingStatusAfterTime(DateTime dateTime);

    /**
     * Returns all status changes which occur during the day specified by the supplied date time
     */
    List<StatusChange> getStatusesForDay(DateTime dateTime);


    /**
     * Returns the most recent status change
     *
     * @return status
     */
    StatusChange getMostRecentStatusChange();

    /**
     * Returns all status changes which:
     * 1) The given date is between the start and end date
     * 2) The start date is the day after the given data
     * 3) The end date is the day before the given date
     */
    List<StatusChange> getStatusesForDeferralCheck(DateTime date);
}
