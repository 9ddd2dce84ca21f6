/*
 * Fetches one driver's status-change history from the shared StatusChangeDBService and shapes it
 * into the lists each regulation calculation expects. Most window methods query a time range and
 * pass it through RegulationUtils.tidyStatusChangeList. They then prepend a status covering the
 * window start: either the record in effect before that instant, re-stamped to the start, or a
 * synthetic off-duty entry when none exists, so the first element gives the state at the boundary.
 * The remaining methods return the start of the current status run or forward single time-based
 * lookups to the database service.
 */
package com.briratro.redbull.ruleset;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetResult;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatusProvider implements IStatusProvider {

    /**
     * Scopes every database query made by this instance to one driver.
     */
    private long driverId;
    private StatusChangeDBService statusChangeDBService;

    public StatusProvider(long driverId) {
        this.driverId = driverId;
        statusChangeDBService = StatusChangeDBService.getInstance();
    }

    @Override
    public List<StatusChange> getStatusesForDay(DateTime dayStartTime) {

        // Built in UTC, so plusDays(1) moves exactly 24 hours whatever zone dayStartTime carries.
        DateTime endOfDay = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis());
        endOfDay = endOfDay.plusDays(1);
        List<StatusChange> statusList = statusChangeDBService.getStatusChangesInTimeRange(dayStartTime.getMillis(), endOfDay.getMillis(), driverId, false);
        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        // The status in effect before the day is re-stamped to dayStartTime, so the list opens
        // with the state at the day's start; with no history the driver is assumed off duty.
        StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(dayStartTime.getMillis(), driverId);
        if (priorStatusChange == null) {
            priorStatusChange = new StatusChange();
            priorStatusChange.setStatusDateTimeUtc(dayStartTime);
            priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
        } else {
            priorStatusChange.setStatusDateTimeUtc(dayStartTime);
        }
        // Inserted at index 0 after tidying, so it skips the tidy step, heads the returned list,
        // and the result is never empty.
        statusList.add(0, priorStatusChange);

        return statusList;
    }

    @Override
    public List<StatusChange> getStatusesForTwoDays(DateTime dayStartTime) {
        // Same construction as getStatusesForDay, but with a 48-hour UTC window for checks
        // spanning two consecutive days.
        DateTime endOfDay = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis()).plusDays(2);
        List<StatusChange> statusList = statusChangeDBService.getStatusChangesInTimeRange(dayStartTime.getMillis(), endOfDay.getMillis(), driverId, false);
        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(dayStartTime.getMillis(), driverId);
        if (priorStatusChange == null) {
            priorStatusChange = new StatusChange();
            priorStatusChange.setStatusDateTimeUtc(dayStartTime);
            priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
        } else {
            priorStatusChange.setStatusDateTimeUtc(dayStartTime);
        }
        statusList.add(0, priorStatusChange);

        return statusList;
    }

    @Override
    public List<StatusChange> getStatusesForDeferralCheck(DateTime dayStartTime) {
       // Unlike the other windows, plusDays uses dayStartTime's own zone, and the raw range is
       // returned with no tidying and no prepended status, so the list can be empty.
       DateTime dayEndTime = dayStartTime.plusDays(1);
       ArrayList<StatusChange> list = statusChangeDBService.getStatusChangesInTimeRange(dayStartTime.getMillis(), dayEndTime.getMillis(), driverId, false);
       return list;
    }

    @Override
    public List<StatusChange> getStatusesForDailyCheckpoint() {

        // Looks back 14 days in UTC from the current instant, up to the device's current time.
        DateTime startTime = new DateTime(DateTimeZone.UTC).minusDays(14);
        List<StatusChange> statusList = statusChangeDBService.getStatusChangesInTimeRange(startTime.getMillis(), TimeProvider.getInstance().getCurrentDeviceTimeMillis(), driverId, false);
        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        // With no changes in the window, the stored prior status is used with its original
        // timestamp. If the driver has no history at all, a synthetic off-duty entry stamped with
        // the device time is used instead.
        if(statusList.size() == 0) {
            // Get inferred status
            StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(startTime.getMillis(), driverId);
            if(priorStatusChange == null) {
                priorStatusChange = new StatusChange();
                priorStatusChange.setStatusDateTimeUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
                priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
            }
            statusList.add(0, priorStatusChange);
        } else {
            // When the window holds changes, the head is a synthetic off-duty entry at the window
            // start rather than the stored prior status.
            StatusChange priorStatusChange = new StatusChange();
            priorStatusChange.setStatusDateTimeUtc(startTime);
            priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
            statusList.add(0, priorStatusChange);
        }

        return statusList;
    }

    @Override
    public List<StatusChange> getStatusesForDailyTimeCalculation(DailyResetResult dailyResetResult) {

        // Without a checkpoint, the list stays empty and startTime stays at the current UTC time,
        // so the fallback below returns the latest status recorded before now.
        List<StatusChange> statusList = new ArrayList<>();
        StatusChange checkpoint = dailyResetResult.getCheckpoint();
        DateTime startTime = new DateTime(DateTimeZone.UTC);

        if(checkpoint != null) {
            startTime = checkpoint.getStatusDateTimeUtc();
            statusList = statusChangeDBService.getStatusChangesInTimeRange(startTime.getMillis(),
                                                                    TimeProvider.getInstance().getCurrentDeviceTimeMillis(), driverId, false);
        }

        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        if(statusList.size() == 0) {

            // The fallback entry is appended without re-stamping, so it keeps its stored
            // timestamp.
            StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(startTime.getMillis(), driverId);
            if(priorStatusChange == null) {
                priorStatusChange = new StatusChange();
                priorStatusChange.setStatusDateTimeUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
                priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
            }
            statusList.add(priorStatusChange);
        }

        return statusList;
    }

    @Override
    public List<StatusChange> getStatusesForWeeklyDutyCalculation(int numCycleDays, DateTime dayStartTime) {
        // The window covers numCycleDays days, ending with the day that starts at dayStartTime,
        // and runs up to the device's current time; for numCycleDays 8, it begins 7 days before
        // dayStartTime.
        DateTime startTime = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis());
        startTime = startTime.minusDays(numCycleDays - 1);
        List<StatusChange> statusList = statusChangeDBService.getStatusChangesInTimeRange(startTime.getMillis(), TimeProvider.getInstance().getCurrentDeviceTimeMillis(), driverId, false);
        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        // Get inferred status
        StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(startTime.getMillis(), driverId);
        if(priorStatusChange == null) {
            priorStatusChange = new StatusChange();
            priorStatusChange.setStatusDateTimeUtc(startTime);
            priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
        } else {
            priorStatusChange.setStatusDateTimeUtc(startTime);
        }
        statusList.add(0, priorStatusChange);

        if(statusList.size() == 0) {
            StatusChange mostRecentStatusChange = statusChangeDBService.getLastStatusChange(driverId);
            if(mostRecentStatusChange != null) {
                if(RegulationUtils.isOnDutyOrDriving(mostRecentStatusChange)) {
                    DateTime recentStatusChangeDateTime = mostRecentStatusChange.getStatusDateTimeUtc();
                    DateTime dayBeforeDateTime = recentStatusChangeDateTime.minusDays(1);

                    StatusChange priorOffDutyStatusChange = new StatusChange();
                    priorOffDutyStatusChange.setStatusDateTimeUtc(dayBeforeDateTime);
                    priorOffDutyStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);

                    statusList.add(priorOffDutyStatusChange);
                    statusList.add(mostRecentStatusChange);
                }
            }
        }

        statusList = RegulationUtils.tidyStatusChangeList(statusList);
        return statusList;
    }

    @Override
    public List<StatusChange> getStatusesForWeeklyOffDutyCalculation(int numCycleDays, DateTime dayStartTime) {
        DateTime startTime = new DateTime(DateTimeZone.UTC).withMillis(dayStartTime.getMillis());
        startTime = startTime.minusDays(numCycleDays - 1);
        List<StatusChange> statusList = statusChangeDBService.getStatusChangesInTimeRange(startTime.getMillis(), TimeProvider.getInstance().getCurrentDeviceTimeMillis(), driverId, false);
        statusList = RegulationUtils.tidyStatusChangeList(statusList);

        // An empty window also leaves this false, so it gets the inferred head below.
        boolean firstIsOffDuty = false;
        if(statusList.size() > 0) {
            StatusChange firstStatus = statusList.get(0);
            if(RegulationUtils.isOffDutyOrSB(firstStatus.getStatusCode())) {
                firstIsOffDuty = true;
            }
        }

        // The inferred status is added only when the window does not already open with a status
        // that RegulationUtils.isOffDutyOrSB accepts.
        if(!firstIsOffDuty) {
            // Get inferred status
            StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(startTime.getMillis(), driverId);
            if (priorStatusChange == null) {
                priorStatusChange = new StatusChange();
                priorStatusChange.setStatusDateTimeUtc(startTime);
                priorStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
            } else {
                priorStatusChange.setStatusDateTimeUtc(startTime);
            }
            // Unlike the weekly duty method, the list is not tidied again after this insert.
            statusList.add(0, priorStatusChange);
        }

        if(statusList.size() == 0) {
            StatusChange mostRecentStatusChange = statusChangeDBService.getLastStatusChange(driverId);
            if(mostRecentStatusChange != null) {
                if(RegulationUtils.isOnDutyOrDriving(mostRecentStatusChange)) {
                    DateTime recentStatusChangeDateTime = mostRecentStatusChange.getStatusDateTimeUtc();
                    DateTime dayBeforeDateTime = recentStatusChangeDateTime.minusDays(1);

                    StatusChange priorOffDutyStatusChange = new StatusChange();
                    priorOffDutyStatusChange.setStatusDateTimeUtc(dayBeforeDateTime);
                    priorOffDutyStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);

                    statusList.add(priorOffDutyStatusChange);
                    statusList.add(mostRecentStatusChange);
                }
            }
        }
        return statusList;
    }

    @Override
    public StatusChange getMostRecentStatusChange() {
        // Returns the start of the current run of identical statuses: each pass asks for the
        // change before the current one's time and steps back while the code matches. Example: OFF
        // at 08:00, ON at 09:00 and ON at 10:00 gives 10:00, then 09:00, then stops at OFF and
        // returns the 09:00 record.
        StatusChange mostRecentStatusChange = statusChangeDBService.getLastStatusChange(driverId);
        if(mostRecentStatusChange == null) {
            // With no history at all, the driver is treated as off duty from the current device
            // time.
            mostRecentStatusChange = new StatusChange();
            mostRecentStatusChange.setStatusDateTimeUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
            mostRecentStatusChange.setStatusCode((byte) ClassConstants.STATUS_CODE_OFF_DUTY);
        } else {
            boolean isSame = true;
            do {
                StatusChange priorStatusChange = statusChangeDBService.getPriorStatusChange(mostRecentStatusChange.getTimeMillis(), driverId);
                if(priorStatusChange != null && priorStatusChange.getStatusCode() == mostRecentStatusChange.getStatusCode()) {
                    mostRecentStatusChange = priorStatusChange;
                } else {
                    isSame = false;
                }
            } while(isSame);
        }
        return mostRecentStatusChange;
    }

    @Override
    public StatusChange getStatusPriorToTime(DateTime time) {
        // This and the lookups below forward the instant as epoch milliseconds, except
        // getAllStatusesAfterAndIncludingTime, which passes the DateTime itself, together with
        // this driver's id.
        return statusChangeDBService.getPriorStatusChange(time.getMillis(), driverId);
    }

    @Override
    public StatusChange getStatusAfterTime(DateTime time) {
        return statusChangeDBService.getStatusChangeAfterTime(time.getMillis(), driverId);
    }

    @Override
    public ArrayList<StatusChange> getAllStatusesAfterAndIncludingTime(DateTime time) {
        return statusChangeDBService.getAllStatusesAfterTime(time, driverId);
    }

    @Override
    public StatusChange getNonDrivingStatusAfterTime(DateTime time) {
        return statusChangeDBService.getNonDrivingStatusChangeAfterTime(time.getMillis(), driverId);
    }

    @Override
    public StatusChange getDrivingStatusAfterTime(DateTime time) {
        return statusChangeDBService.getDrivingStatusChangeAfterTime(time.getMillis(), driverId);
    }
}
