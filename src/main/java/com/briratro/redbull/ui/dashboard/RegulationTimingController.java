package com.briratro.redbull.ui.dashboard;

import android.content.Context;
import android.graphics.Color;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.Calendar;

/**
 * This class controls the processing and population of the Regulation Timing dials on the
 * dashboard.
 */
public class RegulationTimingController {
    /**
     * Dial colours and the state holder are only written into here. All dial values set through it
     * are degrees from 0, where 360 is a full circle.
     */
    private DashboardDetailFragmentStateHolder stateHolder;
    private int violationColor;
    private int warningColor;
    private int completedColor;
    private int elapsingColor;
    /**
     * Not set by the constructor, so it stays 0 until setSleeperBerthSplitCompleteColor is called.
     * Split sleeper dials drawn before that get colour 0.
     */
    private int sleeperBerthSplitCompleteColor;

    public RegulationTimingController(DashboardDetailFragmentStateHolder stateHolder,
                                      int violationColor, int warningColor, int completedColor,
                                      int elapsingColor) {
        this.stateHolder = stateHolder;
        this.violationColor = violationColor;
        this.warningColor = warningColor;
        this.completedColor = completedColor;
        this.elapsingColor = elapsingColor;
    }

    /**
     * Fills every dashboard dial from one timing event. Nothing is written at all when the context
     * or the event is null. A dial whose limit is 0 keeps the values it already had.
     */
    public void update(Context context, RegulationTimingsEvent event, int currentDriverStatus,
                       boolean showUsed) {
        if(context == null || event == null) {return;}

        processDailyDriving(context, event, showUsed);

        processDailyOnDuty(event, showUsed);

        process10HourBreak(event, currentDriverStatus, context);

        // When the event has no mandatory rule, only the duty dial is hidden. The thirty minute
        // break dial keeps whatever visibility it had from an earlier update.
        if (event.isHasMandatoryRule()) {
            processMandatoryBreakRule(context, event, currentDriverStatus, showUsed);
        } else {
            stateHolder.setMandatoryBreakVisible(event.isHasMandatoryRule());
        }

        processWeeklyOnDuty(event);
    }

    /**
     * The method responsible for processing the daily driving timing information in the RegulationTimingsEvent
     *
     * @param context the Android context, used for getting string resources
     * @param event the Regulation Timing event, containing the timing info
     * @param showUsed Flag to determine whether to show used or remaining time (depending
     *                 on the user preference)
     */
    private void processDailyDriving(Context context, RegulationTimingsEvent event, boolean showUsed) {
        // A limit of 0 means the event carries no daily driving rule, so the dial is left
        // untouched.
        if(event.getDailyDrivingLimitMillis() != 0) {
            // Calculate and apply dial percentage
            stateHolder.setDailyDrivingValue(
                    (int) dial360Value(event.getDailyDrivingUsedMillis(),
                            event.getDailyDrivingLimitMillis()));

            // Process time to display
            stateHolder.setDailyDrivingText(
                    DateUtils.millisToHoursAndMinutesString(showUsed ?
                            event.getDailyDrivingUsedMillis() : event.getDailyDrivingRemainingMillis()));

            // Figure out the appropriate color for the dial and apply it
            if (event.getDailyDrivingUsedMillis() >= event.getDailyDrivingLimitMillis()) {
                stateHolder.setDailyDrivingColor(violationColor);
            } else if (event.getDailyDrivingUsedMillis()
                    >= (event.getDailyDrivingLimitMillis() - event.getWarningThreshold())) {
                stateHolder.setDailyDrivingColor(warningColor);
            } else {
                stateHolder.setDailyDrivingColor(elapsingColor);
            }

            // Set title to either Used or Remaining
            String s = stateHolder.showUsed() ?
                    context.getString(R.string.word_used) :
                    context.getString(R.string.word_remaining);
            stateHolder.setDailyDrivingTitle(s);
        }
    }


    /**
     * The method responsible for processing the daily "on duty" time in the RegulationTimingsEvent
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param showUsed Flag to determine whether to show used or remaining time (depending
     *                 on the user preference
     */
    private void processDailyOnDuty(RegulationTimingsEvent event, boolean showUsed) {
        // A workshift window limit of 0 means there is no on-duty rule, so the dial is left
        // untouched.
        if(event.getWorkshiftWindowLimitMillis() != 0) {
            // Calculate and apply dial percentage
            stateHolder.setDailyOnDutyValue(
                    (int) dial360Value(event.getWorkshiftWindowUsedMillis(),
                            event.getWorkshiftWindowLimitMillis()));

            // Process time to display
            stateHolder.setDailyOnDutyText(
                    DateUtils.millisToHoursAndMinutesString(showUsed ?
                            event.getWorkshiftWindowUsedMillis() :
                            event.getWorkshiftWindowRemainingMillis()));

            // Figure out the appropriate color for the dial and apply it
            if (event.getWorkshiftWindowUsedMillis() >= event.getWorkshiftWindowLimitMillis()) {
                stateHolder.setDailyOnDutyColor(violationColor);
            } else if (event.getWorkshiftWindowUsedMillis()
                    >= (event.getWorkshiftWindowLimitMillis() - event.getWarningThreshold())) {
                stateHolder.setDailyOnDutyColor(warningColor);
            } else {
                stateHolder.setDailyOnDutyColor(elapsingColor);
            }
        }
    }

    /**
     * Both the duty dial and the thirty minute break dial are refreshed together, because both
     * come from the same mandatory rule.
     */
    private void processMandatoryBreakRule(Context context , RegulationTimingsEvent event,
                                           int currentStatus, boolean showUsed) {
        processMandatoryBreak(event, showUsed);
        processMandatoryBreak(context, event, currentStatus);
    }


    /**
     * Method to process and apply state correctly to the mandatory break duty dial.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param showUsed Flag to determine whether to show used or remaining time (depending
     *                 on the user preference
     */
    private void processMandatoryBreak(RegulationTimingsEvent event, boolean showUsed) {
        // Both values are truncated to whole minutes before any comparison. For example, 479,999
        // ms counts as 7 minutes.
        final long requirement = event.getMandatoryRuleDutyLimit();
        int mandatoryRuleRequirement = 0;
        if (requirement > 0) {
            mandatoryRuleRequirement =
                    (int) (requirement / 60000L);
        }
        int mandatoryBreakLimit = 0;
        if(event.getMandatoryRuleDutyMillis() > 0) {
            mandatoryBreakLimit =
                    (int) (event.getMandatoryRuleDutyMillis() / 60000L);
        }
        // Calculate and apply dial percentage
        this.stateHolder.setMandatoryBreakValue(
                mandatoryBreakLimit * 360 / mandatoryRuleRequirement);
        // Process time to display
        if(showUsed) {
            this.stateHolder.setMandatoryBreakText(
                    DateUtils.millisToHoursAndMinutesString(
                            event.getMandatoryRuleDutyMillis()));
        } else {
            // Remaining time is clamped at 0, so an overrun shows 0:00 and never a negative time.
            long timeToDisplay = requirement - event.getMandatoryRuleDutyMillis();
            this.stateHolder.setMandatoryBreakText(
                    DateUtils.millisToHoursAndMinutesString(timeToDisplay > 0 ? timeToDisplay : 0));
        }
        // Figure out the appropriate color for the dial and apply it
        if (mandatoryBreakLimit >= mandatoryRuleRequirement) {
            this.stateHolder.setMandatoryBreakColor(this.violationColor);
        } else if (mandatoryBreakLimit >= (mandatoryRuleRequirement -
                (int)(event.getWarningThreshold() / 60000L))) {
            this.stateHolder.setMandatoryBreakColor(this.warningColor);
        } else {
            this.stateHolder.setMandatoryBreakColor(this.elapsingColor);
        }

        this.stateHolder.setMandatoryBreakVisible(event.isHasMandatoryRule());
    }


    /**
     * Method to process and apply state correctly to the 30 minute break dial.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param status int indicating driver's status
     */
    private void processMandatoryBreak(Context context, RegulationTimingsEvent event, int status) {

        // Taken minutes are capped at the requirement, so the remaining count never goes negative.
        // For example, 35 minutes taken against 30 needed gives 0 remaining and the done text.
        int minutesBreakTaken = (int) (event.getMandatoryRuleBreakTakenMillis() / 60000L);
        int minutesNeeded = (int) (event.getMandatoryRuleBreakRequirement() / 60000L);
        minutesBreakTaken = (minutesBreakTaken > minutesNeeded) ? minutesNeeded : minutesBreakTaken;
        int minutesRemaining = minutesNeeded - minutesBreakTaken;

        // The dial uses the uncapped taken time, so the degree value can go past 360 while the
        // text already reads done.
        int mandBreakDialPercentage = (int) dial360Value(event.getMandatoryRuleBreakTakenMillis(), event.getMandatoryRuleBreakRequirement());
        this.stateHolder.setMandatoryThirtyMinuteBreakValue(mandBreakDialPercentage);
        this.stateHolder.setMandatoryThirtyMinuteBreakText(minutesBreakTaken == minutesNeeded ?
                context.getResources().getString(R.string.dashboard_fragment_mandatory_break_done) :
                context.getResources().getQuantityString(R.plurals.dashboard_fragment_minutes, minutesRemaining, minutesRemaining));

        this.stateHolder.setMandatoryThirtyMinuteBreakColor(minutesBreakTaken == minutesNeeded ?
                elapsingColor : Color.CYAN);

        // Only shown while the driver is off duty or in the sleeper berth.
        this.stateHolder.setMandatoryThirtyMinuteVisible(event.isHasMandatoryRule() && RegulationUtils.isOffDutyOrSB(status));
    }

    /**
     * Process correct state of 10 hour dial based on what type of rest was most recently taken
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param driversStatus Int representing the driver's current status
     */
    private void process10HourBreak(RegulationTimingsEvent event, int driversStatus, Context context) {
        RegulationUtils.RestType type = event.getLastRestType();
        // Uses device time, so a wrong device clock moves every ten hour dial and end time.
        long millisSinceRest = TimeProvider.getInstance().getCurrentDeviceTimeMillis() - event.getLastRestTimeMillis();

        long restStartedPlusTenHours = 0;

        // Statuses 1 and 4 are off duty and sleeper berth, as the checks below use them. Any other
        // status clears the dial.
        if (RegulationUtils.isOffDutyOrSB(driversStatus)) { //only show if off-duty (1) or SB (4)
            switch (type) {
                case OFF_DUTY:
                    if(driversStatus == ClassConstants.STATUS_CODE_SLEEPER_BERTH) {
                        restStartedPlusTenHours = processSleeperAfterOffDuty(event, millisSinceRest, context);
                        break;
                    }
                    restStartedPlusTenHours = processFullOffDuty(event, millisSinceRest, context);
                    break;
                case SLEEPER_BERTH_10_SHORT:
                    if(driversStatus == ClassConstants.STATUS_CODE_SLEEPER_BERTH) {
                        restStartedPlusTenHours = processSleeperAfterTenHourSBShort(event, millisSinceRest, context);
                        break;
                    }
                    restStartedPlusTenHours = processTenHourSBShort(event, millisSinceRest, context);
                    break;
                case SLEEPER_BERTH_10_LONG:
                    restStartedPlusTenHours = processTenHourSBLong(event, millisSinceRest, driversStatus, context);
                    break;
                case SLEEPER_BERTH_PART:
                    restStartedPlusTenHours = processSplitSB(event, millisSinceRest, driversStatus, context);
                    break;
                case FULL_BREAK:
                    // A rest start of 0 means no rest has been recorded. Without this check, the
                    // end time would be just the limit counted from the epoch.
                    if (event.getLastRestTimeMillis() == 0) {
                        clearTenHourDial();
                    } else {
                        restStartedPlusTenHours = processFullOffDuty(event, millisSinceRest, context);
                    }
                    break;
                default:
                    break;
            }
            DriverManager driverManager = DriverManager.getInstance();
            // A return of 0 means no end time is known, and then the ten hour text is not
            // replaced. The same happens when no timezone is selected, so the previous text stays.
            if (restStartedPlusTenHours != 0 && driverManager != null) {
                DriverTimezone timezone = driverManager.getSelectedTimezone(
                        ActiveDrivers.getInstance().getDriver().getId());
                if (timezone != null) {
                    Calendar resetStartedPlusTenHoursCal =
                            DateUtils.utcMillisToDriverLocalCalendar(restStartedPlusTenHours, timezone);
                    String displayTimeString =
                            DateUtils.driverLocalCalendarToTimeDisplayString(
                                    resetStartedPlusTenHoursCal, timezone);
                    stateHolder.setTenHourText(displayTimeString);
                }
            }
        } else { //hide the dial
            clearTenHourDial();
        }
    }

    /**
     * Resets the ten hour dial to an empty state. The second dial colour is left as it was.
     */
    private void clearTenHourDial() {
        stateHolder.setTenHourText("--:--");
        stateHolder.setTenHourTitle("");
        stateHolder.setTenHourColor(Color.BLACK);
        stateHolder.setTenHourValue(0);
        stateHolder.setTenHourSecondValue(0);
    }

    /**
     * Processes a full off duty rest.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @return the time in millis at which the rest is complete
     */
    private long processFullOffDuty(RegulationTimingsEvent event, long millisSinceRest, Context context) {
        int dialPercentage = (int) dial360Value(millisSinceRest, event.getDailyResetTimeLimitMillis());

        stateHolder.setTenHourTitle(context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
        stateHolder.setTenHourValue(dialPercentage);
        stateHolder.setTenHourSecondValue(0);

        if (millisSinceRest >= event.getDailyResetTimeLimitMillis()) {
            stateHolder.setTenHourColor(completedColor);
        } else {
            stateHolder.setTenHourColor(elapsingColor);
        }

        // The end time is the rest start plus the full reset limit. It is in UTC millis and is
        // converted to the driver's zone by the caller.
        return event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
    }

    /**
     * Processes a sleeper berth period following an off duty rest.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @return the time in millis at which the rest is complete
     */
    private long processSleeperAfterOffDuty(RegulationTimingsEvent event, long millisSinceRest, Context context) {
        // The first ring is a fixed share of the reset limit, set by the off-duty limit, not
        // elapsed time.
        int firstDialPercentage = (int) dial360Value(event.getDailyResetOffDutyLimitMillis(),
                event.getDailyResetTimeLimitMillis());
        long msTimeLastReport = TimeProvider.getInstance().getCurrentDeviceTimeMillis() -
                event.getLastSleeperTimeMillis();
        int secondDialPercentage = (int) dial360Value(msTimeLastReport,
                event.getDailyResetTimeLimitMillis());

        stateHolder.setTenHourValue(firstDialPercentage);
        stateHolder.setTenHourColor(sleeperBerthSplitCompleteColor);
        stateHolder.setTenHourSecondValue(secondDialPercentage);

        // Elapsed time is measured from the off-duty rest start, while the second ring measures
        // from the sleeper start.
        if (millisSinceRest >= event.getDailyResetSleeperBerthLimitMillis()) {
            stateHolder.setTenHourSecondColor(completedColor);
        } else {
            stateHolder.setTenHourSecondColor(elapsingColor);
        }

        // Show whichever rest completes first
        long sleeperRestEnd = event.getLastSleeperTimeMillis() + event.getDailyResetSleeperBerthLimitMillis();
        long offDutyRestEnd = event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
        // When both ends are equal, the off-duty end and title are used.
        if (sleeperRestEnd < offDutyRestEnd) {
            stateHolder.setTenHourTitle(
                    context.getString(R.string.dashboard_fragment_10_hour_sleeper_dial_title));
            return sleeperRestEnd;
        }
        stateHolder.setTenHourTitle(context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
        return offDutyRestEnd;
    }

    /**
     * Processes a 10 hour SB short time request.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @return the time in millis at which the rest is complete
     */
    private long processTenHourSBShort(RegulationTimingsEvent event, long millisSinceRest, Context context) {
        long restStartedPlusTenHours;
        int dialPercentage;

        restStartedPlusTenHours =
                event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
        dialPercentage = (int) dial360Value(millisSinceRest, event.getDailyResetTimeLimitMillis());
        // This completed colour is always overwritten by elapsingColor a few lines below, so the
        // dial never shows completed from here.
        if (millisSinceRest >= event.getDailyResetTimeLimitMillis()) {
            stateHolder.setTenHourColor(completedColor);
        }

        stateHolder.setTenHourTitle(context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
        stateHolder.setTenHourValue(dialPercentage);
        stateHolder.setTenHourColor(elapsingColor);
        stateHolder.setTenHourSecondValue(0);

        return restStartedPlusTenHours;
    }

    /**
     * Processes a sleeper berth period following a 10 hour SB short rest.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @return the time in millis at which the rest is complete
     */
    private long processSleeperAfterTenHourSBShort(RegulationTimingsEvent event, long millisSinceRest,
                                                   Context context) {
        int firstDialPercentage = (int) dial360Value(event.getDailyResetOffDutyLimitMillis(),
                event.getDailyResetTimeLimitMillis());
        long msTimeLastReport = TimeProvider.getInstance().getCurrentDeviceTimeMillis() -
                event.getLastSleeperTimeMillis();
        int secondDialPercentage = (int) dial360Value(msTimeLastReport,
                event.getDailyResetTimeLimitMillis());

        stateHolder.setTenHourValue(firstDialPercentage);
        stateHolder.setTenHourSecondValue(secondDialPercentage);

        if (millisSinceRest >= event.getDailyResetSleeperBerthLimitMillis()) {
            stateHolder.setTenHourColor(completedColor);
            stateHolder.setTenHourSecondColor(completedColor);
        } else {
            stateHolder.setTenHourColor(sleeperBerthSplitCompleteColor);
            stateHolder.setTenHourSecondColor(elapsingColor);
        }

        // Show whichever rest completes first
        long sleeperRestEnd = event.getLastSleeperTimeMillis() + event.getDailyResetSleeperBerthLimitMillis();
        long offDutyRestEnd = event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
        if (sleeperRestEnd < offDutyRestEnd) {
            stateHolder.setTenHourTitle(
                    context.getString(R.string.dashboard_fragment_10_hour_sleeper_dial_title));
            return sleeperRestEnd;
        }

        // When the off-duty rest finishes first, the split view is replaced by a single ring of
        // elapsed time against the reset limit.
        firstDialPercentage = (int) dial360Value(millisSinceRest, event.getDailyResetTimeLimitMillis());
        stateHolder.setTenHourValue(firstDialPercentage);
        stateHolder.setTenHourSecondValue(0);
        stateHolder.setTenHourColor(elapsingColor);
        stateHolder.setTenHourTitle(context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
        return offDutyRestEnd;
    }

    /**
     * Processes a 10 hour SB long sleeper time request.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @param driversCurrentStatus The driver's current status as an int.
     * @return the time in millis at which the rest is complete
     */
    private long processTenHourSBLong(RegulationTimingsEvent event, long millisSinceRest,
                                      int driversCurrentStatus, Context context) {
        int firstDialPercentage;
        int secondDialPercentage;
        long restStartedPlusTenHours;
        firstDialPercentage = (int) dial360Value(
                event.getDailyResetSleeperBerthLimitMillis(),
                event.getDailyResetTimeLimitMillis());
        secondDialPercentage = (int) dial360Value(millisSinceRest,
                event.getDailyResetTimeLimitMillis());

        stateHolder.setTenHourValue(firstDialPercentage);
        stateHolder.setTenHourColor(sleeperBerthSplitCompleteColor);
        stateHolder.setTenHourSecondValue(secondDialPercentage);

        // If millis since rest time is greater than the limit,
        // change the dial colors to indicate this.
        if (millisSinceRest >= event.getDailyResetOffDutyLimitMillis()) {
            stateHolder.setTenHourColor(completedColor);
        }

        if (millisSinceRest >= event.getDailyResetOffDutyLimitMillis()) {
            stateHolder.setTenHourSecondColor(completedColor);
        } else {
            stateHolder.setTenHourSecondColor(elapsingColor);
        }

        stateHolder.setTenHourTitle(context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));

        // 4 is sleeper berth, 1 is off duty
        if (driversCurrentStatus == ClassConstants.STATUS_CODE_SLEEPER_BERTH ||
                (driversCurrentStatus == ClassConstants.STATUS_CODE_OFF_DUTY
                        && millisSinceRest <= event.getDailyResetSleeperBerthLimitMillis())) {

            restStartedPlusTenHours =
                    event.getLastRestTimeMillis() + event.getDailyResetOffDutyLimitMillis();
        } else if(driversCurrentStatus == ClassConstants.STATUS_CODE_OFF_DUTY &&
                millisSinceRest > event.getDailyResetSleeperBerthLimitMillis()) {

            firstDialPercentage = (int) dial360Value(millisSinceRest,
                    event.getDailyResetTimeLimitMillis());
            stateHolder.setTenHourTitle(
                    context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
            stateHolder.setTenHourValue(firstDialPercentage);
            stateHolder.setTenHourColor(elapsingColor);
            stateHolder.setTenHourSecondValue(0);
            restStartedPlusTenHours =
                    event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
        } else {
            restStartedPlusTenHours =
                    event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();
        }

        return restStartedPlusTenHours;
    }

    /**
     * Processes a split sleeper berth time request.
     *
     * @param event the Regulation Timing event, containing the timing info
     * @param millisSinceRest The current time in millis time minus last rest's start time in
     *                        millis
     * @param driversCurrentStatus The driver's current status as an int.
     * @return the time in millis at which the rest is complete, or 0 if unknown
     */
    private long processSplitSB(RegulationTimingsEvent event, long millisSinceRest,
                                int driversCurrentStatus, Context context) {
        long msTimeLastReport;
        long msInFirstSleeperSplit;
        long msBaseSplitComplete;
        long restStartedPlusTenHours = 0;
        int firstDialPercentage;
        int secondDialPercentage;
        msInFirstSleeperSplit = event.getTimeInFirstSleeperSplit();
        msBaseSplitComplete = event.getTotalSplitBreakRequirement();

        // In the sleeper berth: show progress through the split
        if (driversCurrentStatus == ClassConstants.STATUS_CODE_SLEEPER_BERTH) {
            // Sets first dial to time in first split / total split requirement
            firstDialPercentage = (int) dial360Value(msInFirstSleeperSplit,
                    msBaseSplitComplete);

            msTimeLastReport = TimeProvider.getInstance().getCurrentDeviceTimeMillis() -
                    event.getLastSleeperTimeMillis();

            // Sets second dial position to time in second split / total split requirement
            secondDialPercentage = (int) dial360Value(msTimeLastReport,
                    msBaseSplitComplete);

            stateHolder.setTenHourValue(firstDialPercentage);
            stateHolder.setTenHourColor(sleeperBerthSplitCompleteColor);
            stateHolder.setTenHourSecondValue(secondDialPercentage);

            // The ring colours are kept as they are: sleeperBerthSplitCompleteColor marks a
            // finished split, and completedColor marks one that is still in progress.
            if (msInFirstSleeperSplit + msTimeLastReport >= msBaseSplitComplete) {
                stateHolder.setTenHourSecondColor(sleeperBerthSplitCompleteColor);
            } else {
                stateHolder.setTenHourSecondColor(completedColor);
            }

            stateHolder.setTenHourTitle(
                    context.getString(R.string.dashboard_fragment_10_hour_sleeper_dial_title));
            // The end time is the sleeper start plus what the split still needs. For example, with
            // a 10h total and 2h already in the first split, the end is the sleeper start plus 8h.
            restStartedPlusTenHours = event.getLastSleeperTimeMillis()
                    + (msBaseSplitComplete - msInFirstSleeperSplit);

            if (msBaseSplitComplete - msInFirstSleeperSplit <
                    event.getDailyResetOffDutyLimitMillis()) {
                restStartedPlusTenHours = event.getLastSleeperTimeMillis() +
                        (msBaseSplitComplete - msInFirstSleeperSplit);
            }

        } else if (driversCurrentStatus == ClassConstants.STATUS_CODE_OFF_DUTY) {

            firstDialPercentage = (int) dial360Value(millisSinceRest,
                    event.getDailyResetTimeLimitMillis());
            stateHolder.setTenHourTitle(
                    context.getString(R.string.dashboard_fragment_10_hour_rest_dial_title));
            stateHolder.setTenHourValue(firstDialPercentage);
            stateHolder.setTenHourColor(elapsingColor);
            stateHolder.setTenHourSecondValue(0);
            restStartedPlusTenHours =
                    event.getLastRestTimeMillis() + event.getDailyResetTimeLimitMillis();

            if (millisSinceRest >= event.getDailyResetTimeLimitMillis()) {
                stateHolder.setTenHourColor(completedColor);
            }
        }

        return restStartedPlusTenHours;
    }

    private void processWeeklyOnDuty(RegulationTimingsEvent event) {
        if(event.getWeeklyOnDutyLimitMillis() != 0) {
            this.stateHolder.setWeeklyOnDutyValue((int) dial360Value(
                    event.getWeeklyOnDutyUsedMillis(),
                    event.getWeeklyOnDutyLimitMillis()));
            // Always shows remaining time, whatever the used or remaining preference is.
            this.stateHolder.setWeeklyOnDutyText(DateUtils.millisToHoursAndMinutesString(
                    event.getWeeklyOnDutyRemainingMillis()));
            if (event.getWeeklyOnDutyUsedMillis() >= event.getWeeklyOnDutyLimitMillis()) {
                this.stateHolder.setWeeklyOnDutyColor(this.violationColor);
            } else if (event.getWeeklyOnDutyUsedMillis() >=
                    (event.getWeeklyOnDutyLimitMillis() - event.getWarningThreshold())) {
                this.stateHolder.setWeeklyOnDutyColor(this.warningColor);
            } else {
                this.stateHolder.setWeeklyOnDutyColor(this.elapsingColor);
            }
        }
    }

    /**
     * Method that broadly handles the calculations required to get a value to display
     * on the 360 dials.
     *
     * @param toDisplay First variable (numerator), in millis
     * @param base Second value (denominator), in millis
     * @return A long representing the dial position in degrees, computed on whole minutes
     */
    private long dial360Value(long toDisplay, long base) {
        // The name is kept from the split code, but here it is just the numerator in whole
        // minutes. Negative values clamp to 0, and the base is floored at 1 minute so the division
        // cannot fail.
        long msTimeLastReport = (toDisplay / 1000 / 60);
        long totalTimeLimit = (base / 1000 / 60);

        if (msTimeLastReport < 0) {
            msTimeLastReport = 0;
        }

        if (totalTimeLimit <= 0) {
            totalTimeLimit = 1;
        }

        // For example, 300 minutes of a 600 minute limit gives 180. Inputs above the base give
        // more than 360.
        return 360 * msTimeLastReport / totalTimeLimit;
    }

    public void setSleeperBerthSplitCompleteColor(int sleeperBerthSplitCompleteColor) {
        this.sleeperBerthSplitCompleteColor = sleeperBerthSplitCompleteColor;
    }

    public DashboardDetailFragmentStateHolder getStateHolder() {
        return stateHolder;
    }

    public void setStateHolder(DashboardDetailFragmentStateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }
}
