package com.briratro.redbull.ruleset;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.ruleset.mappers.CaliforniaPassengerMapper;
import com.briratro.redbull.ruleset.mappers.CaliforniaPropertyMapper;
import com.briratro.redbull.ruleset.mappers.FederalMapper;
import com.briratro.redbull.ruleset.mappers.FederalOilfieldMapper;
import com.briratro.redbull.ruleset.mappers.FederalWithoutMandatoryMapper;
import com.briratro.redbull.ruleset.mappers.PassengerMapper;
import com.briratro.redbull.ruleset.mappers.TexasMapper;
import com.briratro.redbull.ruleset.mappers.TexasOilfieldMapper;
import com.briratro.redbull.ruleset.mappers.canada.CanadaNorthMapper;
import com.briratro.redbull.ruleset.mappers.canada.CanadaOilwellMapper;
import com.briratro.redbull.ruleset.mappers.canada.CanadaSouthMapper;
import com.briratro.redbull.ruleset.validation.NotificationCheckpointMonitor;
import com.briratro.redbull.ruleset.validation.RegulationTimingValidator;
import com.briratro.redbull.ruleset.validation.TimingValidator;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the regulation code: pick a ruleset mapper from configuration, test
 * status codes, and scan status lists for breaks, runs and flags.
 */
public class RegulationUtils {


    public enum RestType {
        SLEEPER_BERTH_10_LONG,
        OFF_DUTY,
        SLEEPER_BERTH_10_SHORT,
        FULL_BREAK,
        SLEEPER_BERTH_PART
    }


    /**
     * Ruleset ids as they come from driver configuration; createRegulation switches on these
     * values, so they must stay in step with whatever configuration sends. Value 3 has no entry
     * and falls to the federal default.
     */
    public static final int NATIONAL_RULESET = 1;
    private static final int OILFIELD_RULESET = 2;
    private static final int TEXAS_RULESET = 4;
    private static final int TEXAS_OILFIELD_RULESET = 5;
    private static final int PASSENGER_RULESET = 6;
    private static final int NATIONAL_RULESET_WITHOUT_30 = 7;
    private static final int CALIFORNIA_RULESET_PROPERTY = 8;
    private static final int CALIFORNIA_RULESET_PASSENGER = 9;
    private static final int CANADA_SOUTH_MAPPER = 10;
    private static final int CANADA_NORTH_MAPPER = 11;
    private static final int CANADA_OIL_MAPPER = 12;


    /**
     * A way to pick out the start of the most recent run of off duty or sleeper berth statuses.
     * E.g.
     * If we have
     * OD -> DR -> OD -> DR -> SB -> OD
     * This will pick the SB, the first status of the last run.
     *
     * @param statusList
     * @return the first status of the most recent off duty run, or null if there is none
     */
    public static StatusChange getMostRecentOffDuty(List<StatusChange> statusList) {
        StatusChange scCur;

        // Walks backwards from the newest status. Status codes seen here: 1 and 11 count as off
        // duty, 4 as sleeper berth, 2 as driving, 3 as on duty.
        int i = statusList.size() - 1;

        // only allow OD and SB as off duty status
        while (i >= 0) {
            // Post-decrement leaves i pointing at the status just before scCur, which is where the
            // backward run scan starts.
            scCur = statusList.get(i--);

            if (!isOffDutyOrSB(scCur)) {
                continue;
            }

            // we've now hit the first off duty (OD, SB), continue to grab a run of ODs and SB
            int lookBackwardsCounter = i;
            if (lookBackwardsCounter >= 0) {
                StatusChange lookBackwards = statusList.get(lookBackwardsCounter);

                // The index check comes after the status test, but lookBackwards is only reloaded
                // while the index is valid, so the stale element is never past the list start. For
                // OD, DR, SB, OD this stops at DR and returns the SB.
                while (isOffDutyOrSB(lookBackwards) && lookBackwardsCounter >= 0) {
                    scCur = lookBackwards;

                    if (--lookBackwardsCounter >= 0) {
                        lookBackwards = statusList.get(lookBackwardsCounter);
                    }
                }
            }

            // Returns after the first off duty run found from the end; older runs are never looked
            // at. An empty list or one with no OD or SB gives null.
            return scCur;
        }

        return null;
    }

    /**
     * Mirror of getMostRecentOffDuty for codes 2 and 3: returns the first status of the newest
     * unbroken run of driving or on duty, or null if there is none.
     */
    public static StatusChange getMostRecentOnDuty(List<StatusChange> statusList) {
        StatusChange scCur;

        int i = statusList.size() - 1;

        // only tested for On duty or driving status
        while (i >= 0) {
            scCur = statusList.get(i--);

            if (!isOnDutyOrDriving(scCur)) {
                continue;
            }

            // we've now hit the first on duty (OD, D), continue to grab a run of ODs and D
            int lookBackwardsCounter = i;
            if (lookBackwardsCounter >= 0) {
                StatusChange lookBackwards = statusList.get(lookBackwardsCounter);

                // Same backward scan as the off duty version; the run ends at the first status
                // that is not driving or on duty, or at the list start.
                while (isOnDutyOrDriving(lookBackwards) && lookBackwardsCounter >= 0) {
                    scCur = lookBackwards;

                    if (--lookBackwardsCounter >= 0) {
                        lookBackwards = statusList.get(lookBackwardsCounter);
                    }
                }
            }

            return scCur;
        }

        return null;
    }


    /**
     * Goes through a list of status changes and removes where there are duplicate status changes
     * For example, if there are 2 off duty status changes in a row, one will be removed to tidy up the list
     *
     * @param statusChanges
     * @return the tidied list
     */
    public static List<StatusChange> tidyStatusChangeList(List<StatusChange> statusChanges) {
        StatusChange lastStatusChange = null;

        // Builds a new list and leaves the input unchanged. The first element is always kept; an
        // empty input gives an empty list.
        List<StatusChange> tidyHosStatusChanges = new ArrayList<>();

        for (StatusChange hosStatusChange : statusChanges) {
            if (lastStatusChange == null) {
                tidyHosStatusChanges.add(hosStatusChange);
            }
            // case for status change different from previous
            else if (lastStatusChange.getStatusCode() != hosStatusChange.getStatusCode()) {
                tidyHosStatusChanges.add(hosStatusChange);
            }
            // case for change from off duty to off duty where the waiting time flag changes and the new one is not hourly or violation
            else if (lastStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY
                    && hosStatusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY
                    && !hosStatusChange.isHourly()
                    && !hosStatusChange.isViolation()
                    && lastStatusChange.isWaitingTime() != hosStatusChange.isWaitingTime()) {
                tidyHosStatusChanges.add(hosStatusChange);
            }
            // Compares with the previous input status, not the previous kept one, so in OD, OD, OD
            // with waiting time off, off, on, the third is kept because it differs from the
            // dropped second.
            lastStatusChange = hosStatusChange;
        }

        return tidyHosStatusChanges;
    }

    /**
     * Uses the driver or co-driver held in ActiveDrivers. Returns null when no such driver is
     * logged in.
     */
    public static Regulation createRegulation(Context context, boolean isCodriver) {
        Regulation regulation = null;
        DriverUser driverUser = null;

        if (isCodriver) {
            driverUser = ActiveDrivers.getInstance().getCoDriver();
        } else {
            driverUser = ActiveDrivers.getInstance().getDriver();
        }

        if (driverUser != null) {
            regulation = createRegulation(context, isCodriver, driverUser.getDriverInfo(), driverUser.getDriverConfiguration());
        }

        return regulation;
    }


    public static Regulation createRegulation(Context context,
                                              boolean isCoDriver,
                                              Driver driverInfo,
                                              DriverConfiguration driverConfiguration) {
        // Any NullPointerException while building, such as a missing configuration or driver id,
        // is logged and turned into a null return rather than thrown.
        Regulation regulation;

        try {
            IStatusProvider sp = new StatusProvider(driverInfo.getDriverId());
            NotificationCheckpointMonitor notificationChecker = new NotificationCheckpointMonitor(driverInfo.getDriverId());
            TimingValidator timingValidator = new RegulationTimingValidator(notificationChecker, driverInfo.getDriverId(), context);
            RegulationInitialiser regulationInitialiser;

            // The rule cycle is passed through unchecked; validateRuleCycle is not applied here.
            int ruleCycle = driverConfiguration.getConfiguration().getRuleCycle();
            switch (driverConfiguration.getConfiguration().getRuleSet()) {
                case RegulationUtils.CANADA_SOUTH_MAPPER:
                    regulationInitialiser = CanadaSouthMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.CANADA_NORTH_MAPPER:
                    regulationInitialiser = CanadaNorthMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.CANADA_OIL_MAPPER:
                    regulationInitialiser = CanadaOilwellMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.CALIFORNIA_RULESET_PROPERTY:
                    regulationInitialiser = CaliforniaPropertyMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.CALIFORNIA_RULESET_PASSENGER:
                    regulationInitialiser = CaliforniaPassengerMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.NATIONAL_RULESET:
                    regulationInitialiser = FederalMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.NATIONAL_RULESET_WITHOUT_30:
                    regulationInitialiser = FederalWithoutMandatoryMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.OILFIELD_RULESET:
                    regulationInitialiser = FederalOilfieldMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.PASSENGER_RULESET:
                    regulationInitialiser = PassengerMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.TEXAS_OILFIELD_RULESET:
                    regulationInitialiser = TexasOilfieldMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                case RegulationUtils.TEXAS_RULESET:
                    regulationInitialiser = TexasMapper.generateRulesetInitialiser(ruleCycle);
                    break;
                default:
                    // Unknown ruleset ids still produce a regulation, using the federal mapper
                    // with the configured cycle.
                    FMLogger.getInstance().error("Unknown RuleSet After Driver Login. Defaulting to Federal Property Ruleset");
                    regulationInitialiser = FederalMapper.generateRulesetInitialiser(ruleCycle);
            }

            regulation = new DriverRegulation(regulationInitialiser, isCoDriver, sp, timingValidator);
            // Day start time must be set after construction; the regulation built here has no day
            // start until this call.
            regulation.setDayStartTime(driverConfiguration.getConfiguration().getDayStartTimeInUtc());
        } catch (NullPointerException e) {
            FMLogger.getInstance().error("NPE when generating Driver Regulation");
            regulation = null;
        }

        return regulation;

    }

    /**
     * Check that the Rule cycle parameter matches up to what is supported in RedBull.  Please
     * modify this function when adding support for new rulecycles.
     *
     * @param regulationProfileRuleCycle - The Rule Cycle that is configured on the device
     * @param ruleCountry                - The country that the rulecycle is being set for. CANADA or USA
     * @return - a valid Rule Cycle
     */
    public static int validateRuleCycle(int regulationProfileRuleCycle, RuleTypes.RuleCountry ruleCountry) {
        // Canada allows cycle 0, 1 or 2 and falls back to 1; USA allows 7 or 8 and falls back to
        // 7. Any other country returns the input unchanged.
        if (ruleCountry.equals(RuleTypes.RuleCountry.CANADA)) {
            boolean isValid = regulationProfileRuleCycle == 1 ||
                    regulationProfileRuleCycle == 0 ||
                    regulationProfileRuleCycle == 2;

            if (!isValid) {
                regulationProfileRuleCycle = 1;
            }

        } else if (ruleCountry.equals(RuleTypes.RuleCountry.USA)) {
            if (regulationProfileRuleCycle != 7 && regulationProfileRuleCycle != 8) {
                regulationProfileRuleCycle = 7;
            }

        }
        return regulationProfileRuleCycle;
    }

    /**
     * Gets the correct Weekly parameters for the driver from the list of Weekly Parameters
     *
     * @param listWeekParams - The list of weekly parameters
     * @param ruleCycle      - the ruleCycle of the regulation currently being generated
     * @return - the weekly parameters for the current rulecycle.  If that can't be found, return the first item in the list or null if the list is empty
     */
    public static WeeklyParams getWeeklyParamsForRuleCycle(List<WeeklyParams> listWeekParams, int ruleCycle) {
        // A null list throws here; only an empty list gives null.
        WeeklyParams weeklyParams = null;

        if (!listWeekParams.isEmpty()) {
            for (WeeklyParams params : listWeekParams) {
                if (params.getCycleIdentifier() == ruleCycle) {
                    weeklyParams = params;
                    break;
                }
            }

            // When no entry matches the cycle, the first entry is used instead, so the order of
            // the list matters.
            if (weeklyParams == null) {
                weeklyParams = listWeekParams.get(0);
            }
        }

        return weeklyParams;


    }

    public static boolean isOnDutyOrDriving(StatusChange scChange) {
        return isOnDutyOrDriving(scChange.getStatusCode());
    }

    public static boolean isOnDutyOrDriving(int statusCode) {
        return (statusCode == ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING || statusCode == ClassConstants.STATUS_CODE_DRIVING);
    }

    public static boolean isDriving(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_DRIVING);
    }

    public static boolean isDiagnostic(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_DIAGNOSTIC);
    }

    public static boolean isSleeperBerth(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH);
    }

    /**
     * Code 11 is treated as off duty here but not in isOffDutyNotWaiting or isOffDutyWaitingTime,
     * which only accept code 1.
     */
    public static boolean isOffDuty(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY || scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
    }

    public static boolean isOffDutyNotWaiting(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY && !scChange.isWaitingTime());
    }

    public static boolean isOffDutyOrSB(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY || scChange.getStatusCode() == ClassConstants.STATUS_CODE_SLEEPER_BERTH || scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
    }

    public static boolean isOffDutyOrSB(int statusCode) {
        return (statusCode == ClassConstants.STATUS_CODE_OFF_DUTY || statusCode == ClassConstants.STATUS_CODE_SLEEPER_BERTH || statusCode == ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME);
    }

    public static boolean isOffDutyWaitingTime(StatusChange scChange) {
        return (scChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY && scChange.isWaitingTime());
    }

    public static boolean hasDeferment(ArrayList<StatusChange> statusChangeList) {
        for (StatusChange sc : statusChangeList) {
            if (sc.isDefer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the statusList contains a period of OFF or SB equal to or greater than the break duration provided
     *
     * @param breakDurationRequirement - Split time needed in MS
     * @param statusList               - list to perform calculation on
     * @return - If the statusList contains a period of consecutive OFF or SB greater than or equal to the breakDurationRequirement.
     * True as well if the list is null or empty or no break is required.
     */
    public static boolean hasBreakOfDuration(long breakDurationRequirement, List<StatusChange> statusList) {

        // No requirement, a null list or an empty list all count as already meeting the break.
        boolean hasRequiredBreak = breakDurationRequirement <= 0 || statusList == null || statusList.size() <= 0;

        if (!hasRequiredBreak) {
            ArrayList<StatusChange> filteredStatusChangeList = new ArrayList<>();

            StatusChange lastStatus = statusList.get(0);
            filteredStatusChangeList.add(statusList.get(0));

            // Keeps only the first status of each consecutive run of OD or SB, so a run spans from
            // its first entry to the next driving or on duty entry. OD 08:00, SB 09:00, DR 11:00
            // becomes OD 08:00, DR 11:00, a 3 hour break.
            for (int i = 1; i < statusList.size(); i++) {
                if (!(isOffDutyOrSB(lastStatus) && isOffDutyOrSB(statusList.get(i)))) {
                    filteredStatusChangeList.add(statusList.get(i));
                }
                lastStatus = statusList.get(i);
            }

            long accumulatedOffTime = 0;
            StatusChange lastFilteredStatus = null;
            for (int i = 0; i < filteredStatusChangeList.size(); i++) {
                StatusChange currentFilteredStatus = filteredStatusChangeList.get(i);

                if (lastFilteredStatus != null) {
                    // A driving or on duty status closes any open break and resets the total, so
                    // breaks separated by work never add together.
                    if (isOnDutyOrDriving(currentFilteredStatus)) {
                        if (isOffDutyOrSB(lastFilteredStatus)) {
                            long timeDiff = currentFilteredStatus.getTimeMillis() - lastFilteredStatus.getTimeMillis();
                            accumulatedOffTime += timeDiff;
                            if (accumulatedOffTime >= breakDurationRequirement) {
                                return true;
                            }
                        }
                        accumulatedOffTime = 0;
                    }
                }
                // A list ending off duty or in sleeper berth is treated as a break still running
                // up to the current device time, also when it holds a single status.
                if (i == filteredStatusChangeList.size() - 1 && isOffDutyOrSB(currentFilteredStatus)) {
                    long timeDiff = TimeProvider.getInstance().getCurrentDeviceTimeMillis() - currentFilteredStatus.getTimeMillis();
                    accumulatedOffTime += timeDiff;
                    if (accumulatedOffTime >= breakDurationRequirement) {
                        return true;
                    }
                }
                lastFilteredStatus = currentFilteredStatus;
            }
        }
        return hasRequiredBreak;
    }

    /**
     * Round time down to whole days, up to a maximum of three days
     *
     * @param time
     * @return the rounded time, or 0 if less than one day
     */
    public static long roundTimeToDay(long time) {
        // Whole days only, capped at three: 1.5 days gives 1 day, 5 days gives 3 days, 20 hours
        // gives 0.
        if (time >= TimeUnit.DAYS.toMillis(1) && time < TimeUnit.DAYS.toMillis(2)) {
            return TimeUnit.DAYS.toMillis(1);
        } else if (time >= TimeUnit.DAYS.toMillis(2) && time < TimeUnit.DAYS.toMillis(3)) {
            return TimeUnit.DAYS.toMillis(2);
        } else if (time >= TimeUnit.DAYS.toMillis(3)) {
            return TimeUnit.DAYS.toMillis(3);
        }
        return 0;
    }

    /**
     * Returns true if the list has a driving time extension exception in it
     *
     * @param statusList - The list to check
     * @return - If the driving time extension exception is present
     */
    public static boolean isDrivingTimeExtended(List<StatusChange> statusList) {
        for (StatusChange sc : statusList) {
            if (sc.isDrivingTimeExtended()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the provided Status Change List contains a cycle reset status change
     */
    public static boolean hasCycleReset(List<StatusChange> statusList) {
        for (StatusChange sc : statusList) {
            // A non-null last weekly reset time is what marks a cycle reset status.
            if (sc.getLastWeeklyResetDateTimeUtc() != null) {
                return true;
            }
        }
        return false;
    }
}
