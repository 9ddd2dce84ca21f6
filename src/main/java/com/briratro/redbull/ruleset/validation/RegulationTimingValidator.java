/*
 * Turns each hours-of-service timing snapshot (a RegulationTimingsEvent) for one driver into
 * warning alerts, violation alerts and violation status records. processRTE is the main path: it
 * stores the event, reads app state and the device time, reloads the per-rule notification
 * checkpoints from the NotificationCheckpointMonitor, and then runs the violation checks and the
 * warning checks. Every rule is guarded by its checkpoint, so that an alert fires once for a given
 * checkpoint time rather than on every event. When an alert fires, a HosNotification stamped with
 * that checkpoint time is saved back to the monitor. The separate daily off-duty and 24-day
 * off-duty entry points reuse the same alert and violation plumbing, and rely on fields that an
 * earlier processRTE call has filled.
 */
package com.briratro.redbull.ruleset.validation;

import android.content.Context;

import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.eventbus.RegulationAlertEvent;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.HosNotification;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.ruleset.HosNotificationType;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ui.notifications.RegulationAlert;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.utilities.TimeProvider;

import de.greenrobot.event.EventBus;

public class RegulationTimingValidator implements TimingValidator{
    /**
     * Source and sink of the per-rule checkpoints: getNotificationCheckpoints reads from it and
     * every fired warning or violation saves a HosNotification into it.
     */
    private NotificationCheckpointMonitor checkpointProvider;
    private Context context;

    /**
     * Snapshot of app state taken by getAppState at the start of each processRTE; canFireWarnings
     * and canFireViolations read only these cached values plus the driver's latest status change.
     */
    private boolean isReadyToFireNotifications = false;
    private boolean isInSimulatorMode = false;
    private boolean isCurrentlyConnectedToVehicle = false;
    private boolean areWarningsEnabled = false;

    private int driverId;
    /**
     * Device time captured in getAppState; every HosNotification saved during the same pass is
     * stamped with this one value.
     */
    private long timeNow = 0;
    /**
     * Latest event passed to processRTE; the private helpers read their limits, used times and
     * checkpoint times from this field rather than from a parameter.
     */
    private RegulationTimingsEvent rte;

    /**
     * Cached checkpoint values refreshed by getNotificationCheckpoints. In each guard, 0 means the
     * rule is checked, -1 means it is skipped, and any other value lets the rule run only when it
     * differs from the event's matching checkpoint time.
     */
    private long mandatoryWarningCheckpoint;
    private long mandatoryViolationCheckpoint;
    private long dailyDrivingWarningCheckpoint;
    private long dailyDrivingViolationCheckpoint;
    private long workshiftWindowWarningCheckpoint;
    private long workshiftWindowViolationCheckpoint;
    private long cycleDutyWarningCheckpoint;
    private long cycleDutyViolationCheckpoint;
    private long dayDutyWarningCheckpoint;
    private long dayDutyViolationCheckpoint;
    private long workshiftDutyWarningCheckpoint;
    private long workshiftDutyViolationCheckpoint;
    /**
     * The four Canada-duty fields and these four Canada-only fields are reloaded only when the
     * event's rule country is CANADA, and they are read only inside CANADA branches.
     */
    private long canada14DayWarningCheckpoint;
    private long canada14DayViolationCheckpoint;
    private long canadaDutySinceBreakWarningCheckpoint;
    private long canadaDutySinceBreakViolationCheckpoint;

    /**
     * Singleton captured once per validator; sendRegulationAlert queues every alert through it,
     * while displayRegulationAlert bypasses it.
     */
    protected RegulationAlertNotificationManager regulationAlertNotificationManager = RegulationAlertNotificationManager.getInstance();

    /**
     * Keeps the monitor, driver id and Android context; no state is read until processRTE runs.
     */
    public RegulationTimingValidator(NotificationCheckpointMonitor notificationCheckpointMonitor, int driverId, Context context){
        this.checkpointProvider = notificationCheckpointMonitor;
        this.driverId = driverId;
        this.context = context;
    }

    @Override
    public void processRTE(RegulationTimingsEvent rte) {
        // The event must be stored first, because getAppState reads its co-driver flag and
        // getNotificationCheckpoints reads its rule country.
        this.rte = rte;
        // Violations are evaluated before warnings, so a rule that is already over its limit can
        // raise both a violation and an imminent warning in the same pass.
        getAppState();
        getNotificationCheckpoints();
        if (canFireViolations()){
            checkForViolations();
        }
        if (canFireWarnings()){
            checkForWarnings();
        }
    }

    /**
     * Warnings need the driver on duty or driving, and need warnings enabled for the driver or
     * co-driver that the event belongs to.
     */
    private boolean canFireWarnings(){
        return isReadyToFireNotifications && isCurrentlyDrivingOrOnDuty() && areWarningsEnabled;
    }

    /**
     * Stricter than canFireWarnings: the driver must be actually driving, and either connected to
     * the vehicle or in simulator mode. Each call also queries the database for the latest status
     * change.
     */
    private boolean canFireViolations(){
        return isReadyToFireNotifications && (isCurrentlyConnectedToVehicle || isInSimulatorMode) && isCurrentlyDriving() && areWarningsEnabled;
    }

    @Override
    public void resetCheckpoints(){
        // Delegates to the monitor for this validator's driver; the cached checkpoint fields only
        // pick up the new values on the next getNotificationCheckpoints.
        checkpointProvider.setCheckpointTimes(driverId);
    }

    @Override
    public void checkDailyOffDutyTime(RegulationTimingsEvent rte,
                                      boolean day1DeferralTwoDaysAgo,
                                      boolean day1DeferralYesterday,
                                      boolean day2DeferralYesterday) {
        // Collects the outcome of all three checks so that at most one daily off-duty violation is
        // fired per call, even when several checks fail.
        boolean fireViolation = false;
        // The two-day checks apply when a deferral started two days ago or a second deferral day
        // was yesterday. Either more than 26 hours of driving or too little off-duty time over the
        // two days marks a violation.
        if (day1DeferralTwoDaysAgo || day2DeferralYesterday) {
            // 26 hours
            if (rte.getTwoDayDrivingTimeUsed() > 93600000L){
                FMLogger.getInstance().info("26 Hours Driving violated: Firing Daily Off Duty Violation for prior two days" + rte);
                fireViolation = true;
            }
            if (rte.getTwoDayOffDutyTimeUsed() < rte.getTwoDayOffDutyTimeLimit()) {
                FMLogger.getInstance().info("Two day off duty time is insufficient: Firing Daily Off Duty Violation for prior two days" + rte);
                fireViolation = true;
            }
        }
        // Without a day-one deferral yesterday, a single day's non-compulsory off-duty shortfall
        // is a violation only while driving. Otherwise only a dialog event is posted, and no
        // status record is written.
        if (!day1DeferralYesterday){
            if (rte.getDayOffDutyNonCompulsoryTimeUsed() < rte.getDayOffDutyNonCompulsoryTimeLimit()){
                if (isCurrentlyDriving()){
                    fireViolation = true;
                }
                else{
                    // Posts straight to the EventBus instead of queuing through the notification
                    // manager, which is the only difference from sendRegulationAlert.
                    displayRegulationAlert(ViolationUtils.DAILY_OFF_DUTY_WARNING);
                }
            }
        }
        if (fireViolation){
            fireDailyOffDutyViolation();
        }
    }

    @Override
    public void fireDailyOffDutyViolation(){
        // Only the daily off-duty flag is set, so generateViolation writes a status with that
        // single bit and sendRegulationAlerts queues nothing further; the daily off-duty alert is
        // sent explicitly on the next line.
        ViolationHolder violationHolder = new ViolationHolder.Builder()
                .dailyOffDutyViolation(true)
                .build();
        sendRegulationAlert(ViolationUtils.DAILY_OFF_DUTY_VIOLATION);
        generateViolation(violationHolder);
    }

    @Override
    public void check24DayOffDutyRule(RegulationTimingsEvent rte, boolean checkForViolation){
        // Reloads checkpoints using the stored field rte, not the parameter, so this method
        // depends on processRTE having stored an event beforehand.
        getNotificationCheckpoints();
        if(!checkForViolation){
            // Same checkpoint guard as elsewhere, compared against the parameter's weekly duty
            // checkpoint time: 0 runs the check, -1 skips it, and any other value runs it only if
            // it differs from that time.
            if(cycleDutyWarningCheckpoint == 0 || (cycleDutyWarningCheckpoint != -1 && cycleDutyWarningCheckpoint != rte.getWeeklyDutyCheckpointTime())){
                checkForCycleOffDutyWarning(rte.getOffDutyTime23Days());
            }}
        else{
            if(cycleDutyViolationCheckpoint == 0 || (cycleDutyViolationCheckpoint != -1 && cycleDutyViolationCheckpoint != rte.getWeeklyDutyCheckpointTime())){
                // Calling checkForCycleOffDutyViolation also saves the weekly-duty violation
                // checkpoint as a side effect.
                if(checkForCycleOffDutyViolation(rte.getWeeklyOffDutyUsedMillis())){
                    FMLogger.getInstance().info("Firing Canada Oilwell Cycle Off Duty Violation" + rte);
                    ViolationHolder violationHolder = new ViolationHolder.Builder()
                            .canadaOilwellCycleOffDutyViolation(true)
                            .build();
                    // The oilwell flag is only ever set here, so the CYCLE_OFF_DUTY_VIOLATION
                    // alert in sendRegulationAlerts is reached only through this path.
                    generateViolation(violationHolder);
                }
            }
        }
        // Runs on every call, whichever branch ran above, because the break hints have no
        // checkpoint guard.
        checkFor24DayOffDutyHint(rte.getDutyTimeSince24HourBreak());

    }

    /**
     * Each band is one day wide with an exclusive upper bound. For example, 648000000 ms (7.5
     * days) sends the 7-day hint, while exactly 691200000 ms (8 days) or 10 days fall in no band
     * and send nothing. With no checkpoint, the hint repeats on every call for as long as the
     * value stays in its band.
     */
    private void checkFor24DayOffDutyHint(long timeSinceTwentyFourHourBreak){
        // 7 to 8 days
        if(timeSinceTwentyFourHourBreak >= 604800000L
                && timeSinceTwentyFourHourBreak < 691200000L){
            FMLogger.getInstance().info("Sending 24 day off duty warning" + rte);
            sendRegulationAlert(ViolationUtils.CYCLE_NO_BREAK_7_DAY_WARNING);
        // 14 to 15 days
        } else if (timeSinceTwentyFourHourBreak >= 1209600000L
                && timeSinceTwentyFourHourBreak < 1296000000L){
            FMLogger.getInstance().info("Sending 24 day off duty warning" + rte);
            sendRegulationAlert(ViolationUtils.CYCLE_NO_BREAK_14_DAY_WARNING);
        // 21 to 22 days
        } else if (timeSinceTwentyFourHourBreak >= 1814400000L
                && timeSinceTwentyFourHourBreak < 1900800000L){
            FMLogger.getInstance().info("Sending 24 day off duty warning" + rte);
            sendRegulationAlert(ViolationUtils.CYCLE_NO_BREAK_21_DAY_WARNING);
        }
    }

    /**
     * The lower bound of 0 keeps negative inputs from producing a warning. For example, 2 days
     * (172800000 ms) of off-duty time taken warns, and exactly 3 days does not.
     */
    private void checkForCycleOffDutyWarning(long timeTakenIn23Days){
        // less than 3 days
        if(timeTakenIn23Days >= 0 && timeTakenIn23Days < 259200000L){
            // The notification uses the stored event's weekly duty checkpoint time and the timeNow
            // from the last getAppState, not values from the caller's event.
            HosNotification notification = new HosNotification(driverId,rte.getWeeklyDutyCheckpointTime(),timeNow, HosNotificationType.CYCLE_DUTY_WARNING);
            checkpointProvider.saveWeeklyDutyWarningCheckpoint(notification);
            FMLogger.getInstance().info("Sending cycle off duty warning" + rte);
            FMLogger.getInstance().info("timeNow: " + timeNow);
            sendRegulationAlert(ViolationUtils.CYCLE_OFF_DUTY_WARNING);
        }
    }

    /**
     * Returns true only when the off-duty time is in [0, 3 days); the caller builds and fires the
     * violation, and this method only records the checkpoint.
     */
    private boolean checkForCycleOffDutyViolation(long timeTakenIn24Days){
        // less than 3 days
        if(timeTakenIn24Days >= 0 && timeTakenIn24Days < 259200000L){
            HosNotification notification = new HosNotification(driverId,rte.getWeeklyDutyCheckpointTime(),timeNow, HosNotificationType.CYCLE_DUTY_VIOLATION);
            // This saves to the weekly-duty violation checkpoint. It shares the store used by
            // the cycle duty violation check in checkForViolations.
            checkpointProvider.saveWeeklyDutyViolationCheckpoint(notification);
            FMLogger.getInstance().info("Sending cycle off duty violation" + rte);
            FMLogger.getInstance().info("timeNow: " + timeNow);
            return true;
        }
        return false;
    }

    /**
     * Copies the monitor's current values into the cached fields. The eight shared rules are
     * always read, and the Canada-only rules are read only for CANADA events.
     */
    private void getNotificationCheckpoints(){
        mandatoryWarningCheckpoint = checkpointProvider.getMandatoryWarningCheckpoint();
        mandatoryViolationCheckpoint = checkpointProvider.getMandatoryViolationCheckpoint();
        dailyDrivingWarningCheckpoint = checkpointProvider.getDailyDrivingWarningCheckpoint();
        dailyDrivingViolationCheckpoint = checkpointProvider.getDailyDrivingViolationCheckpoint();
        workshiftWindowWarningCheckpoint = checkpointProvider.getWorkshiftWindowWarningCheckpoint();
        workshiftWindowViolationCheckpoint = checkpointProvider.getWorkshiftWindowViolationCheckpoint();
        cycleDutyWarningCheckpoint = checkpointProvider.getCycleDutyWarningCheckpoint();
        cycleDutyViolationCheckpoint = checkpointProvider.getCycleDutyViolationCheckpoint();

        if (rte.getRuleCountry() == RuleTypes.RuleCountry.CANADA) {
            dayDutyWarningCheckpoint = checkpointProvider.getDayDutyWarningCheckpoint();
            dayDutyViolationCheckpoint = checkpointProvider.getDayDutyViolationCheckpoint();
            workshiftDutyWarningCheckpoint = checkpointProvider.getWorkshiftDutyWarningCheckpoint();
            workshiftDutyViolationCheckpoint = checkpointProvider.getWorkshiftDutyViolationCheckpoint();
            canada14DayWarningCheckpoint = checkpointProvider.getCanadaCycle14DayWarningCheckpoint();
            canada14DayViolationCheckpoint = checkpointProvider.getCanadaCycle14DayViolationCheckpoint();
            canadaDutySinceBreakWarningCheckpoint = checkpointProvider.getCanadaDutyBreakWarningCheckpoint();
            canadaDutySinceBreakViolationCheckpoint = checkpointProvider.getCanadaDutyBreakViolationCheckpoint();

        }
    }


    /**
     * Reads app state once per event so that all checks in one pass see the same state.
     * Warnings-enabled is asked for the driver or the co-driver according to the event's co-driver
     * flag.
     */
    private void getAppState(){
        isReadyToFireNotifications = RegulationAlertNotificationManager.isReadyToFireNotifications();
        isInSimulatorMode = ActiveDrivers.getInstance().isInSimulatorMode();
        // Being away from the vehicle counts as not connected, which blocks violations unless
        // simulator mode is on.
        isCurrentlyConnectedToVehicle = !VehicleManager.getInstance().isAwayFromVehicle();
        areWarningsEnabled = ActiveDrivers.getInstance().isWarningEnabled(rte.isCoDriverEvent());
        timeNow = TimeProvider.getInstance().getCurrentDeviceTimeMillis();

    }

    /**
     * Each rule sets its own flag; the flags are combined at the end into a single
     * ViolationHolder, so several rules breached in one event produce one status record and one
     * alert per rule.
     */
    private void checkForViolations() {
        boolean drivingViolation = false;
        boolean workshiftWindowViolation = false;
        boolean dayDutyViolation = false;
        boolean workshiftDutyViolation = false;
        boolean cycleDutyViolation = false;
        boolean canadaDutySinceBreakViolation = false;
        boolean canada14DayViolation = false;
        boolean mandatoryViolation = false;


        // Daily driving and workshift window are both keyed to the workshift checkpoint time. Once
        // a violation is saved with that time and the monitor returns it, further events in the
        // same workshift skip the check until the checkpoint time changes.
        if (dailyDrivingViolationCheckpoint == 0 || (dailyDrivingViolationCheckpoint != -1 && dailyDrivingViolationCheckpoint != rte.getWorkshiftCheckpointTime())){
            drivingViolation = checkForDrivingViolation();
            // checkForDrivingViolation already includes canFireViolations, so this repeated call
            // queries the latest status change again but cannot change the outcome unless that
            // status changed in between.
            if (drivingViolation && canFireViolations()){

                FMLogger.getInstance().info("Sending daily driving violation " + rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.DAILY_DRIVING_VIOLATION);
                checkpointProvider.saveDailyDrivingViolationCheckpoint(notification);
            }
        }
        if (workshiftWindowViolationCheckpoint == 0 || (workshiftWindowViolationCheckpoint != -1 && workshiftWindowViolationCheckpoint != rte.getWorkshiftCheckpointTime())){
            workshiftWindowViolation = checkForWorkshiftWindowViolation();
            if (workshiftWindowViolation && canFireViolations()){
                FMLogger.getInstance().info("Sending workshift duty violation "+ rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.WORKSHIFT_WINDOW_VIOLATION);
                checkpointProvider.saveWorkshiftWindowViolationCheckpoint(notification);
            }
        }
        // Canada day and workshift duty rules are skipped when the event's daily on-duty limit is
        // 0 or less, which marks the day duty rule as not in force.
        if (rte.getRuleCountry() == RuleTypes.RuleCountry.CANADA && rte.getDailyOnDutyLimitMillis() > 0){
            // The day duty rule is keyed to the day checkpoint time, not the workshift one, so it
            // re-arms at each new day.
            if (dayDutyViolationCheckpoint == 0 || (dayDutyViolationCheckpoint != -1 && dayDutyViolationCheckpoint != rte.getDayCheckpointTime())){
                dayDutyViolation = checkForDailyDutyViolation();
                if (dayDutyViolation && canFireViolations()){
                    FMLogger.getInstance().info("Sending Canada day duty violation "+ rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    HosNotification notification = new HosNotification(driverId,rte.getDayCheckpointTime(),timeNow, HosNotificationType.DAY_DUTY_VIOLATION);
                    checkpointProvider.saveDayDutyViolationCheckpoint(notification);
                }
            }
            if (workshiftDutyViolationCheckpoint == 0 || (workshiftDutyViolationCheckpoint != -1 && workshiftDutyViolationCheckpoint != rte.getWorkshiftCheckpointTime())){
                workshiftDutyViolation = checkForWorkshiftDutyViolation();
                if (workshiftDutyViolation && canFireViolations()){
                    FMLogger.getInstance().info("Sending Canada workshift duty violation "+ rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.WORKSHIFT_DUTY_VIOLATION);
                    checkpointProvider.saveWorkshiftDutyViolationCheckpoint(notification);
                }
            }
        }

        // The cycle duty check is gated only by the weekly on-duty dial flag, so it also runs
        // outside Canada. Unlike the blocks above, its save has no extra canFireViolations test,
        // because checkForWeeklyDutyViolation already includes it.
        if (rte.isShowWeeklyOnDutyDial()){
            if (cycleDutyViolationCheckpoint == 0 || (cycleDutyViolationCheckpoint != -1 && cycleDutyViolationCheckpoint != rte.getWeeklyDutyCheckpointTime())){
                cycleDutyViolation = checkForWeeklyDutyViolation();
                if (cycleDutyViolation){
                    FMLogger.getInstance().info("Sending Canada workshift duty violation "+ rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    HosNotification notification = new HosNotification(driverId,rte.getWeeklyDutyCheckpointTime(),timeNow, HosNotificationType.CYCLE_DUTY_VIOLATION);
                    // The weekly duty violation checkpoint is also written by
                    // checkForCycleOffDutyViolation, so firing either rule moves the same
                    // checkpoint.
                    checkpointProvider.saveWeeklyDutyViolationCheckpoint(notification);
                }
            }
        }

        if (rte.getRuleCountry() == RuleTypes.RuleCountry.CANADA && rte.isShowWeeklyOnDutyDial()){
            if (canadaDutySinceBreakViolationCheckpoint == 0 || (canadaDutySinceBreakViolationCheckpoint != -1 && canadaDutySinceBreakViolationCheckpoint != rte.getDutyTimeSince24HourBreakCheckpointTime())){
                // Strictly greater than the limit: duty time equal to the limit is not a
                // violation. The flag and checkpoint are set inline, because no helper exists for
                // this rule.
                if (rte.getDutyTimeSince24HourBreak() > rte.getDutyTimeSince24HourBreakLimit() && canFireViolations()){
                    HosNotification notification = new HosNotification(driverId,rte.getDutyTimeSince24HourBreakCheckpointTime(),timeNow, HosNotificationType.CANADA_DUTY_SINCE_BREAK_VIOLATION);
                    checkpointProvider.saveCanadaDutyBreakViolationCheckpoint(notification);
                    canadaDutySinceBreakViolation = true;
                    FMLogger.getInstance().info("Sending Canada duty time since break violation" + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                }
            }
            if (canada14DayViolationCheckpoint == 0 || (canada14DayViolationCheckpoint != -1 && canada14DayViolationCheckpoint != rte.getNeeds24HourBreakCheckpointTime())){
                // Relies on the event's own needs24HourBreak decision instead of comparing a used
                // time against a limit here.
                if (rte.needs24HourBreak() && canFireViolations()){
                    HosNotification notification = new HosNotification(driverId,rte.getNeeds24HourBreakCheckpointTime(),timeNow, HosNotificationType.CANADA_14_DAY_VIOLATION);
                    checkpointProvider.saveCanadaCycle14DayViolationCheckpoint(notification);
                    canada14DayViolation = true;
                    FMLogger.getInstance().info("Sending Canada 24 hour break in 14 days violation" + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                }
            }
        }

        // Only events that carry a mandatory break rule are checked, and the guard uses the
        // mandatory break checkpoint time.
        if (rte.isHasMandatoryRule()){
            if (mandatoryViolationCheckpoint == 0 || (mandatoryViolationCheckpoint != -1 && mandatoryViolationCheckpoint != rte.getMandatoryBreakCheckpointTime())){
                mandatoryViolation = checkForMandatoryBreakViolation();
                if (mandatoryViolation){
                    FMLogger.getInstance().info("Sending mandatory break violation" + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    HosNotification notification = new HosNotification(driverId,rte.getMandatoryBreakCheckpointTime(),timeNow, HosNotificationType.MANDATORY_DUTY_VIOLATION);
                    checkpointProvider.saveMandatoryViolationCheckpoint(notification);
                }
            }
        }

        // Skips the status write and the alerts entirely when no rule fired in this pass.
        if (drivingViolation || workshiftWindowViolation || workshiftDutyViolation || dayDutyViolation || cycleDutyViolation || canadaDutySinceBreakViolation || canada14DayViolation || mandatoryViolation){
            ViolationHolder violationHolder = new ViolationHolder.Builder()
                    .drivingViolation(drivingViolation)
                    .workshiftWindowViolation(workshiftWindowViolation)
                    .workshiftDutyViolation(workshiftDutyViolation)
                    .dayDutyViolation(dayDutyViolation)
                    .cycleDutyViolation(cycleDutyViolation)
                    .canadaDutySinceBreakViolation(canadaDutySinceBreakViolation)
                    .canada14DayViolation(canada14DayViolation)
                    .mandatoryBreakViolation(mandatoryViolation)
                    .build();
            generateViolation(violationHolder);
        }
    }

    private void generateViolation(ViolationHolder violationHolder){
        // The status record is created before alerts are queued; the bitmask comes from the
        // ViolationHolder flags set by the caller.
        createViolationStatus(violationHolder);
        sendRegulationAlerts(violationHolder);
    }


    /**
     * Uses a strict comparison: for example, with a limit of 39600000 ms (11 h), 39600000 used is
     * no violation and 39600001 is. The same pattern holds for the other violation checks below.
     */
    private boolean checkForDrivingViolation(){
        return  rte.getDailyDrivingUsedMillis() > rte.getDailyDrivingLimitMillis() && canFireViolations();
    }

    private boolean checkForWorkshiftWindowViolation(){
        return  rte.getWorkshiftWindowUsedMillis() > rte.getWorkshiftWindowLimitMillis() && canFireViolations();
    }

    /**
     * Extended driving time suspends both the Canada workshift duty and the day duty violation
     * checks.
     */
    private boolean checkForWorkshiftDutyViolation(){
        return !rte.isDrivingTimeExtended() && rte.getWorkshiftDutyUsedMillis() > rte.getWorkshiftDutyLimitMillis() && canFireViolations();
    }

    private boolean checkForDailyDutyViolation(){
        return !rte.isDrivingTimeExtended() && rte.getDailyOnDutyUsedMillis() > rte.getDailyOnDutyLimitMillis() && canFireViolations();
    }

    private boolean checkForWeeklyDutyViolation(){
        return rte.getWeeklyOnDutyUsedMillis() > rte.getWeeklyOnDutyLimitMillis() && canFireViolations();
    }

    private boolean checkForMandatoryBreakViolation(){
        return rte.getMandatoryRuleDutyMillis() > rte.getMandatoryRuleDutyLimit() && canFireViolations();
    }


    private void createViolationStatus(ViolationHolder violationHolder) {
        // Hands the combined bitmask to DriverManager for this validator's driver.
        DriverManager.getInstance().generateViolationStatus(violationHolder.getBitmask(), driverId);
    }

    private void sendRegulationAlerts(ViolationHolder violationHolder) {
        // One alert is queued per set flag, in this fixed order, so a holder with several flags
        // produces several alerts.
        if (violationHolder.isDrivingViolation()){
            sendRegulationAlert(ViolationUtils.WORKSHIFT_DRIVING_VIOLATION);
        }
        if (violationHolder.isWorkshiftDutyViolation()) {
            sendRegulationAlert(ViolationUtils.WORKSHIFT_DUTY_VIOLATION);
        }
        if (violationHolder.isWorkshiftWindowViolation()) {
            sendRegulationAlert(ViolationUtils.WORKSHIFT_WINDOW_VIOLATION);
        }
        if (violationHolder.isDayDutyViolation()) {
            sendRegulationAlert(ViolationUtils.DAY_DUTY_VIOLATION);
        }
        if (violationHolder.isCycleDutyViolation()) {
            sendRegulationAlert(ViolationUtils.CYCLE_DUTY_VIOLATION);
        }
        if (violationHolder.isCanada14DayViolation()) {
            sendRegulationAlert(ViolationUtils.CANADA_NEEDS_24_HOUR_BREAK_VIOLATION);
        }
        if (violationHolder.isCanadaDutySinceBreakViolation()) {
            sendRegulationAlert(ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_VIOLATION);
        }
        if (violationHolder.isMandatoryBreakViolation()) {
            sendRegulationAlert(ViolationUtils.MANDATORY_BREAK_VIOLATION);
        }
        if (violationHolder.isCanadaOilwellCycleOffDutyViolation()) {
            sendRegulationAlert(ViolationUtils.CYCLE_OFF_DUTY_VIOLATION);
        }
    }

    private void displayRegulationAlert(int regulationAlertType) {
        // Builds the alert text using the driver or co-driver name, chosen by the stored event's
        // co-driver flag.
        RegulationAlert regulationAlert = new RegulationAlert(context, regulationAlertType, ActiveDrivers.getInstance().getDriverName(rte.isCoDriverEvent()), rte);
        EventBus.getDefault().post(new RegulationAlertEvent(regulationAlert.getTitle(), regulationAlert.getLongMessage(), regulationAlert.getId(), regulationAlert.getType()));
    }

    private void sendRegulationAlert(int regulationAlertType) {
        RegulationAlert regulationAlert = new RegulationAlert(context, regulationAlertType, ActiveDrivers.getInstance().getDriverName(rte.isCoDriverEvent()), rte);
        regulationAlertNotificationManager.addRegulationAlert(context, regulationAlert);
    }

    private void checkForWarnings() {
        // Repeats the check made in processRTE. Driving, workshift window and mandatory break
        // warnings apply in every rule country; cycle duty applies in USA, and the remaining rules
        // only in CANADA.
        if (canFireWarnings()) {
            if (dailyDrivingWarningCheckpoint == 0 || (dailyDrivingWarningCheckpoint != -1 && dailyDrivingWarningCheckpoint != rte.getWorkshiftCheckpointTime())){
                checkForDrivingWarning();
            }
            if (workshiftWindowWarningCheckpoint == 0 || (workshiftWindowWarningCheckpoint != -1 && workshiftWindowWarningCheckpoint != rte.getWorkshiftCheckpointTime())){
                checkForWorkshiftWindowWarning();
            }
            // A rule country other than USA or CANADA gets no cycle duty or Canada warnings from
            // this block.
            if(rte.getRuleCountry() == RuleTypes.RuleCountry.USA){
                if (cycleDutyWarningCheckpoint == 0 || (cycleDutyWarningCheckpoint != -1 && cycleDutyWarningCheckpoint != rte.getWeeklyDutyCheckpointTime())) {
                    checkForCycleDutyWarning();
                }
            }
            else if (rte.getRuleCountry() == RuleTypes.RuleCountry.CANADA){
                if (rte.getDailyOnDutyLimitMillis() > 0){
                    if (dayDutyWarningCheckpoint == 0 || (dayDutyWarningCheckpoint != -1 && dayDutyWarningCheckpoint != rte.getDayCheckpointTime())){
                        checkForDayDutyWarning();
                    }
                    if (workshiftDutyWarningCheckpoint == 0 || (workshiftDutyWarningCheckpoint != -1 && workshiftDutyWarningCheckpoint != rte.getWorkshiftCheckpointTime())){
                        checkForWorkshiftDutyWarning();
                    }
                }
                if (rte.isShowWeeklyOnDutyDial()) {
                    if (cycleDutyWarningCheckpoint == 0 || (cycleDutyWarningCheckpoint != -1 && cycleDutyWarningCheckpoint != rte.getWeeklyDutyCheckpointTime())) {
                        checkForCycleDutyWarning();
                    }
                    if (canadaDutySinceBreakWarningCheckpoint == 0 || (canadaDutySinceBreakWarningCheckpoint != -1 && canadaDutySinceBreakWarningCheckpoint != rte.getDutyTimeSince24HourBreakCheckpointTime())){
                        // A zero limit disables this warning. Without this test, a threshold
                        // subtraction such as 0 - 3600000 would make any positive duty time look
                        // like it was near the limit.
                        if (rte.getDutyTimeSince24HourBreakLimit() != 0){
                            // A warning fires once duty time passes limit minus threshold. For
                            // example, with a limit of 70 h and a threshold of 1 h, 69.5 h gives
                            // the plain warning and 70.5 h the imminent one. Both cases save the
                            // same warning checkpoint.
                            if (rte.getDutyTimeSince24HourBreak() > (rte.getDutyTimeSince24HourBreakLimit()) - rte.getWarningThreshold()){
                                HosNotification notification = new HosNotification(driverId,rte.getDutyTimeSince24HourBreakCheckpointTime(),timeNow, HosNotificationType.CANADA_DUTY_SINCE_BREAK_WARNING);
                                checkpointProvider.saveCanadaDutyBreakWarningCheckpoint(notification);
                                if (rte.getDutyTimeSince24HourBreak() > rte.getDutyTimeSince24HourBreakLimit()) {
                                    FMLogger.getInstance().info("Sending Canada duty time since 24 hour break imminent warning " + rte);
                                    FMLogger.getInstance().info("timeNow: " + timeNow);
                                    sendRegulationAlert(ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_IMMINENT);
                                }
                                else {
                                    FMLogger.getInstance().info("Sending Canada duty time since 24 hour break warning " + rte);
                                    FMLogger.getInstance().info("timeNow: " + timeNow);
                                    sendRegulationAlert(ViolationUtils.CANADA_CYCLE_DUTY_SINCE_BREAK_WARNING);
                                }
                            }
                        }}}}
            if (rte.isHasMandatoryRule()){
                if (mandatoryWarningCheckpoint == 0 || (mandatoryWarningCheckpoint != -1 && mandatoryWarningCheckpoint != rte.getMandatoryBreakCheckpointTime())){
                    checkForMandatoryBreakWarning();
                }
            }
        }
    }

    private void checkForDrivingWarning() {
        // Example: with a limit of 39600000 ms (11 h) and a threshold of 1800000 ms (30 min),
        // 38000000 used exceeds 37800000 and sends the low warning. 40000000 used also exceeds the
        // limit and sends the imminent warning instead. Exactly one alert is sent per call.
        if (rte.getDailyDrivingUsedMillis() > rte.getDailyDrivingLimitMillis() - rte.getWarningThreshold()){
            HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.DAILY_DRIVING_WARNING);
            // The checkpoint is saved before the alert for either severity, so once it is stored
            // the low warning and the imminent warning cannot both fire in the same workshift.
            checkpointProvider.saveDailyDrivingWarningCheckpoint(notification);
            if (rte.getDailyDrivingUsedMillis() > rte.getDailyDrivingLimitMillis()) {
                FMLogger.getInstance().info("Sending daily driving imminent warning "+ rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.WORKSHIFT_DRIVING_WARNING_IMMINENT);
            }
            else {
                FMLogger.getInstance().info("Sending daily driving low warning "+ rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.WORKSHIFT_DRIVING_WARNING_LOW);
            }
        }
    }

    private void checkForWorkshiftWindowWarning() {
        // Despite the name, this flag only means the window is within the warning threshold of its
        // limit; the imminent case is decided separately below.
        boolean windowViolation = rte.getWorkshiftWindowUsedMillis() > rte.getWorkshiftWindowLimitMillis() - rte.getWarningThreshold();
        if (windowViolation){
            HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.WORKSHIFT_WINDOW_WARNING);
            checkpointProvider.saveWorkshiftWindowWarningCheckpoint(notification);
            if (rte.getWorkshiftWindowUsedMillis() > rte.getWorkshiftWindowLimitMillis()) {
                FMLogger.getInstance().info("Sending workshift window imminent warning "+ rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.WORKSHIFT_WINDOW_WARNING_IMMINENT);
            }
            else {
                FMLogger.getInstance().info("Sending workshift window low warning "+ rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.WORKSHIFT_WINDOW_WARNING_LOW);
            }

        }
    }

    private void checkForWorkshiftDutyWarning() {
        // As with the matching violation, extended driving time suppresses this warning entirely,
        // and no checkpoint is saved.
        if (!rte.isDrivingTimeExtended()){
            boolean dutyViolation = rte.getWorkshiftDutyUsedMillis() > rte.getWorkshiftDutyLimitMillis() - rte.getWarningThreshold();
            if (dutyViolation){
                HosNotification notification = new HosNotification(driverId,rte.getWorkshiftCheckpointTime(),timeNow, HosNotificationType.WORKSHIFT_DUTY_WARNING);
                checkpointProvider.saveWorkshiftDutyWarningCheckpoint(notification);
                if (rte.getWorkshiftDutyUsedMillis() > rte.getWorkshiftDutyLimitMillis()) {
                    FMLogger.getInstance().info("Sending workshift duty imminent warning " + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    sendRegulationAlert(ViolationUtils.WORKSHIFT_DUTY_WARNING_IMMINENT);
                }
                else {
                    FMLogger.getInstance().info("Sending workshift duty low warning " + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    sendRegulationAlert(ViolationUtils.WORKSHIFT_DUTY_WARNING_LOW);
                }

            }
        }
    }

    private void checkForDayDutyWarning() {
        if (!rte.isDrivingTimeExtended()){
            // Requiring used time above 0 stops a warning at the start of a day when limit minus
            // threshold is 0 or negative. For example, with a limit of 1800000 and a threshold of
            // 3600000, 0 ms used would otherwise pass the comparison.
            boolean dailyTimeViolation = rte.getDailyOnDutyUsedMillis() > 0 &&
                    rte.getDailyOnDutyUsedMillis() > rte.getDailyOnDutyLimitMillis() - rte.getWarningThreshold();
            if (dailyTimeViolation){
                HosNotification notification = new HosNotification(driverId,rte.getDayCheckpointTime(),timeNow, HosNotificationType.DAY_DUTY_WARNING);
                checkpointProvider.saveDayDutyWarningCheckpoint(notification);
                if (rte.getDailyOnDutyUsedMillis() > rte.getDailyOnDutyLimitMillis()) {
                    FMLogger.getInstance().info("Sending day duty imminent warning " + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    sendRegulationAlert(ViolationUtils.DAY_DUTY_WARNING_IMMINENT);
                }
                else {
                    FMLogger.getInstance().info("Sending day duty low warning " + rte);
                    FMLogger.getInstance().info("timeNow: " + timeNow);
                    sendRegulationAlert(ViolationUtils.DAY_DUTY_WARNING_LOW);
                }
            }

        }
    }

    /**
     * Shared by the USA and Canada branches. It returns whether a warning was sent and saved; the
     * warning checkpoint is the one checkForCycleOffDutyWarning also writes.
     */
    private boolean checkForCycleDutyWarning() {
        if (rte.getWeeklyOnDutyUsedMillis() > rte.getWeeklyOnDutyLimitMillis() - rte.getWarningThreshold()) {
            HosNotification notification = new HosNotification(driverId,rte.getWeeklyDutyCheckpointTime(),timeNow, HosNotificationType.CYCLE_DUTY_WARNING);
            checkpointProvider.saveWeeklyDutyWarningCheckpoint(notification);
            if (rte.getWeeklyOnDutyUsedMillis() > rte.getWeeklyOnDutyLimitMillis()) {
                FMLogger.getInstance().info("Sending cycle duty imminent warning " + rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.CYCLE_DUTY_WARNING_IMMINENT);
            }
            else {
                FMLogger.getInstance().info("Sending cycle duty low warning " + rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.CYCLE_DUTY_WARNING_LOW);
            }
            return true;
        }
        return false;
    }

    private void checkForMandatoryBreakWarning() {
        // Compares the duty time counted by the mandatory rule against its limit minus the shared
        // warning threshold, using the same low and imminent split as the other warnings.
        if (rte.getMandatoryRuleDutyMillis() > rte.getMandatoryRuleDutyLimit() - rte.getWarningThreshold()) {
            HosNotification notification = new HosNotification(driverId,rte.getMandatoryBreakCheckpointTime(),timeNow, HosNotificationType.MANDATORY_DUTY_WARNING);
            checkpointProvider.saveMandatoryWarningCheckpoint(notification);
            if (rte.getMandatoryRuleDutyMillis() > rte.getMandatoryRuleDutyLimit()) {
                FMLogger.getInstance().info("Sending mandatory break imminent warning " + rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.MANDATORY_BREAK_WARNING_IMMINENT);
            }
            else {
                FMLogger.getInstance().info("Sending mandatory break low warning " + rte);
                FMLogger.getInstance().info("timeNow: " + timeNow);
                sendRegulationAlert(ViolationUtils.MANDATORY_BREAK_WARNING_LOW);
            }
        }
    }

    private boolean isCurrentlyDriving() {
        // Reads the latest stored status change for this driver on every call; with no status
        // recorded, the driver counts as not driving, which blocks all violations.
        StatusChange statusChange = StatusChangeDBService.getInstance().getLastStatusChange(driverId);
        return statusChange != null && RegulationUtils.isDriving(statusChange);
    }

    private boolean isCurrentlyDrivingOrOnDuty() {
        // With no status change recorded, this returns false, which blocks all warnings for the
        // driver.
        StatusChange statusChange = StatusChangeDBService.getInstance().getLastStatusChange(driverId);
        return statusChange != null && RegulationUtils.isOnDutyOrDriving(statusChange);
    }
}
