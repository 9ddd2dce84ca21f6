/*
 * Computes a driver's duty-time figures by pulling status histories from a status provider and
 * feeding them, with limits copied from a regulation initialiser, to the calculators of a rule set
 * built in the constructor. evaluate runs those calculators in a fixed order and stores each
 * result in a field. generateRTE then copies whichever results exist into a
 * RegulationTimingsEvent. broadcastRegulationTimings posts that event on the default EventBus and
 * hands it to the timing validator. dayStartTime is the shared anchor for every day-based query,
 * so setDayStartTime must be called before any evaluation or deferral check. Deferral helpers scan
 * per-day status lists for defer markers and steer both the driving calculation and the daily
 * off-duty validation.
 */
package com.briratro.redbull.ruleset;

import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.dailyDriving.DayAndWorkshiftDrivingTimeCalculator;
import com.briratro.redbull.ruleset.dailyDriving.DrivingResult;
import com.briratro.redbull.ruleset.dailyDriving.DrivingTimeCalculator;
import com.briratro.redbull.ruleset.dailyDriving.DrivingTimeParams;
import com.briratro.redbull.ruleset.dailyDriving.canada.DayAndWorkshiftExtensionDrivingTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinderParams;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyResult;
import com.briratro.redbull.ruleset.dailyDuty.DailyDutyTimeParams;
import com.briratro.redbull.ruleset.dailyDuty.DailyResetResult;
import com.briratro.redbull.ruleset.dailyDuty.DayDutyTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.WaitingTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.WorkshiftDutyTimeCalculator;
import com.briratro.redbull.ruleset.dailyOffDuty.DailyOffDutyResult;
import com.briratro.redbull.ruleset.dailyOffDuty.DailyOffDutyTimeParams;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakResult;
import com.briratro.redbull.ruleset.validation.TimingValidator;
import com.briratro.redbull.ruleset.weeklyDuty.CycleOffDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.CycleOnDutyTimeParams;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyTimeParams;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOnDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaCycleOffDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaCycleOnDutyResult;
import com.briratro.redbull.ruleset.weeklyDuty.canada.CanadaOilCycleOffDutyTimeCalculator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
* Provides all information to Red Bull
* */
public class DriverRegulation implements Regulation {
    /**
     * Receives every broadcast event, and also handles the checkpoint reset and the daily off-duty
     * and 24-day checks that this class forwards to it.
     */
    private TimingValidator timingValidator;

    /**
     * Start of the current day. All per-day status queries and deferral checks count back from it,
     * so it must be set through setDayStartTime before evaluate or any deferral helper runs,
     * because those dereference it.
     */
    private DateTime dayStartTime;
    /**
     * Limits and durations copied once from the initialiser in the constructor; nothing else in
     * the class assigns them.
     */
    private long warningThreshold, drivingLimit, dailyDutyLimit, dailyOffDutyCompulsory, dailyOffDutyNonCompulsory,
        dailyResetDuration, splitBreakTotalLength, dailyDutyWindowLimit, mandatoryDutyLimit, mandatoryBreakTime,
        minimumBreakTime;

    /**
     * Assigned only in setWeeklyValues, which ignores a null WeeklyParams, so a cycle with no
     * matching entry leaves these three values as they were before.
     */
    private long weeklyResetDuration;
    private long extensionTime;
    private long weeklyDutyLimit;
    private int numberCycleDays;
    /**
     * Full per-cycle parameter list from the initialiser; setCycle searches it by cycle
     * identifier, while getCycleDutyLimit reads only its first entry.
     */
    private List<WeeklyParams> weeklyParams;
    /**
     * Holds the cycle after RegulationUtils.validateRuleCycle; the Canadian on-duty path builds
     * different parameters for cycle 1 than for any other cycle.
     */
    private int ruleCycle;

    /**
     * These flags are fixed in the constructor and read by evaluate to decide which optional
     * calculations run.
     */
    private boolean hasMandatoryBreakRule = false;
    private boolean hasWeeklyReset = false;
    private boolean hasDailyOffDuty = false;
    /**
     * True only when the built weekly off-duty calculator is the Canadian oil cycle calculator;
     * calculateWeeklyOffDutyTimes repeats the same type check to fetch its longer status windows.
     */
    private boolean has24DayOffDutyRule = false;

    /**
     * Default only; the constructor always replaces it with the country from the rule-set
     * initialiser.
     */
    private RuleTypes.RuleCountry ruleCountry = RuleTypes.RuleCountry.USA;
    /**
     * Results of the latest evaluate. generateRTE copies only the non-null ones, so a result that
     * was never computed leaves its event fields at their defaults.
     */
    private DailyResetResult dailyResetResult = null;
    private DrivingResult drivingResult = null;
    private DrivingResult twoDayDrivingResult = null;
    private DailyDutyResult dailyDutyResult = null;

    private DailyOffDutyResult dailyOffDutyResult = null;
    private DailyOffDutyResult twoDayOffDutyResult = null;
    private WeeklyOnDutyResult weeklyDutyResult = null;
    private CycleOffDutyResult weeklyOffDutyResult = null;
    private MandatoryBreakResult mandatoryBreakResult = null;

    /**
     * Source of every status list; each calculation asks it for a fresh list rather than keeping
     * one.
     */
    private IStatusProvider statusProvider;
    private RuleSet ruleSet;

    private String title;
    /**
     * Copied into each event so listeners can tell the two drivers apart; changeDriver flips it.
     */
    private boolean isCoDriver;

    /**
     * Builds the rule set first, then derives the feature flags and copies the limits. Cycle
     * validation must come last because it reads both weeklyParams and ruleCountry, which are
     * assigned just before it.
     */
    public DriverRegulation(RegulationInitialiser regulationInitialiser, boolean isCoDriver,
                            IStatusProvider statusProvider, TimingValidator timingValidator) {
        this.isCoDriver = isCoDriver;
        this.statusProvider = statusProvider;
        this.timingValidator = timingValidator;

        RulesetLogicFactory rulesetLogicFactory = new RulesetLogicFactory();
        ruleSet = rulesetLogicFactory.createRuleSet(regulationInitialiser.getRuleSetInitialiser());

        // Each flag becomes true when the configured rule type differs from that type's NONE or
        // NO_RESET value.
        if (regulationInitialiser.getRuleSetInitialiser().getMandatoryBreakRuleType()
                != RuleTypes.MandatoryBreakRuleType.NONE) {
            hasMandatoryBreakRule = true;
        }
        if (regulationInitialiser.getRuleSetInitialiser().getWeeklyOffDutyCalculatorRuleType()
                != RuleTypes.WeeklyOffDutyRuleType.NO_RESET) {
            hasWeeklyReset = true;
        }
        if (regulationInitialiser.getRuleSetInitialiser().getDailyOffDutyRuleType()
                != RuleTypes.DailyOffDutyRuleType.NONE) {
            hasDailyOffDuty = true;
        }

        // Unlike the flags above, this one checks the type of the calculator the factory actually
        // built, not a rule type.
        if (ruleSet.getWeeklyOffDutyTimeCalculator() instanceof CanadaOilCycleOffDutyTimeCalculator) {
            has24DayOffDutyRule = true;
        }

        title = regulationInitialiser.getTitle();
        warningThreshold = regulationInitialiser.getWarningThreshold();
        drivingLimit = regulationInitialiser.getDrivingLimit();
        dailyDutyLimit = regulationInitialiser.getDailyDutyLimit();
        dailyOffDutyCompulsory = regulationInitialiser.getDailyOffDutyCompulsory();
        dailyOffDutyNonCompulsory = regulationInitialiser.getDailyOffDutyNonCompulsory();
        dailyDutyWindowLimit = regulationInitialiser.getDailyDutyWindowLimit();
        mandatoryDutyLimit = regulationInitialiser.getMandatoryOnDutyLimit();
        mandatoryBreakTime = regulationInitialiser.getMandatoryBreakTime();
        extensionTime = regulationInitialiser.getDrivingExtensionTime();
        minimumBreakTime = regulationInitialiser.getMinimumBreakTime();
        dailyResetDuration = regulationInitialiser.getDailyResetTime();
        splitBreakTotalLength = regulationInitialiser.getTotalSplitBreakRequirement();
        weeklyParams = regulationInitialiser.getWeeklyParams();
        ruleCountry = regulationInitialiser.getRuleSetInitialiser().getRuleCountry();

        // The validated cycle, not the raw one from the initialiser, is both stored and used to
        // pick the weekly values.
        ruleCycle = RegulationUtils.validateRuleCycle(regulationInitialiser.getRuleCycle(), ruleCountry);
        setWeeklyValues(RegulationUtils.getWeeklyParamsForRuleCycle(weeklyParams, ruleCycle));
    }

    /**
     * Only the flag copied into later events changes; no timings are recalculated here.
     */
    public void changeDriver() {
        isCoDriver = !isCoDriver;
    }

    /**
     * True for any positive extension time; calculateDrivingTimes passes this extension except on
     * the doubled-limit path.
     */
    public boolean hasDrivingExtensionAvailability() {
        return extensionTime > 0;
    }

    /**
     * Decided purely by the class of the workshift duty calculator in the rule set.
     */
    public boolean isWaitingTimeRegulation() {
        return ruleSet.getWorkshiftDutyTimeCalculator() instanceof WaitingTimeCalculator;
    }

    public boolean hasMinimumBreakTime() {
        return minimumBreakTime > 0;
    }

    /**
     * A positive non-compulsory off-duty time enables deferral handling: evaluate then computes
     * the two-day results, and calculateDrivingTimes may switch to the doubled driving limit.
     */
    public boolean hasOffDutyDeferralOption() {
        return dailyOffDutyNonCompulsory > 0;
    }

    /**
     * Returns the same value that generateRTE places in every event as the minimum break time.
     */
    public long getMinimimBreakLength() {
        return minimumBreakTime;
    }

    public boolean has24DayOffDutyRule() {
        return has24DayOffDutyRule;
    }

    /**
     * Returns true only for a status that is neither driving nor diagnostic, and only if no
     * non-driving status follows dayStartTime or the first one shares this status's millisecond
     * time. Because the match is by time, a different status at the same instant also counts as
     * first.
     */
    public boolean isFirstNonDrivingStatusOfDay(StatusChange statusChange) {
        if (!RegulationUtils.isDriving(statusChange) && !RegulationUtils.isDiagnostic(statusChange)) {
            StatusChange firstNonDrivingStatus = statusProvider.getNonDrivingStatusAfterTime(dayStartTime);
            if (firstNonDrivingStatus != null) {
                if (firstNonDrivingStatus.getTimeMillis() != statusChange.getTimeMillis()) {
                    // a different non driving status is the first of the day.
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike the non-driving check, this does not look at the status's own type. It returns true
     * when no driving status follows dayStartTime, or when the first one has the same millisecond
     * time as the given status.
     */
    public boolean isFirstDrivingStatusOfDay(StatusChange statusChange) {
        StatusChange firstDrivingStatus = statusProvider.getDrivingStatusAfterTime(dayStartTime);
        if (firstDrivingStatus != null) {
            if (firstDrivingStatus.getTimeMillis() != statusChange.getTimeMillis()) {
                // a different driving status is the first of the day.
                return false;
            }
        }
        return true;
    }

    /**
     * Forwards the event and the final flag to the validator unchanged.
     */
    public void check24DayOffDutyRule(RegulationTimingsEvent rte, boolean isFinal) {
        timingValidator.check24DayOffDutyRule(rte, isFinal);
    }


    /**
     * Receives null when no parameters match the cycle; all three weekly values then stay as they
     * were.
     */
    private void setWeeklyValues(WeeklyParams weeklyParams) {
        if (weeklyParams != null) {
            weeklyResetDuration = weeklyParams.getWeeklyResetDuration();
            weeklyDutyLimit = weeklyParams.getWeeklyDutyLimit();
            numberCycleDays = weeklyParams.getCycleDays();
        }
    }

    /**
     * Validates the requested cycle, then scans every entry; if several share the identifier, the
     * last match wins. If none matches, the new cycle is still stored but the weekly values keep
     * their old settings. Example: entries with identifiers 1 and 2 and a validated cycle of 2
     * load the second entry.
     */
    public void setCycle(int cycle) {
        WeeklyParams selectedParams = null;
        cycle = RegulationUtils.validateRuleCycle(cycle, ruleCountry);
        for (WeeklyParams wp : weeklyParams) {
            if (wp.getCycleIdentifier() == cycle) {
                selectedParams = wp;
            }
        }
        ruleCycle = cycle;
        setWeeklyValues(selectedParams);
}

    /**
     * Ignores the active cycle and returns the first entry's weekly duty limit, or 0 when the list
     * is null or empty or its first entry is null. The weekly on-duty parameters use it as the
     * duty-since-24-hour-break limit.
     */
    private long getCycleDutyLimit() {
        if (weeklyParams != null && weeklyParams.size() > 0) {
            WeeklyParams weeklyParam = weeklyParams.get(0);
            if (weeklyParam != null) {
                return weeklyParam.getWeeklyDutyLimit();
            }
        }
        return 0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Must run before any evaluation; setDayStartTimeForToday can afterwards only move this value
     * back by one day.
     */
    public void setDayStartTime(DateTime dayStartTime) {
        this.dayStartTime = dayStartTime;
    }

    /**
     * Clears the validator's checkpoints; nothing in this class is reset.
     */
    public void resetCheckpointTimes() {
        timingValidator.resetCheckpoints();
    }

    /**
     * Returns false if any of today's deferral-check statuses is marked defer. Otherwise it looks
     * at yesterday and returns false only if a status there is marked defer with a defer enum of
     * 1; a null or empty list also returns true. Example: no defers today and one defer with enum
     * 2 yesterday gives true.
     */
    public boolean isDeferralAvailable() {
        List<StatusChange> statusChanges = statusProvider.getStatusesForDeferralCheck(dayStartTime);
        if (statusChanges != null && statusChanges.size() > 0) {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.isDefer()) {
                    return false;
                }
            }
        }

        // Yesterday is one calendar day before dayStartTime, not before the current clock time.
        DateTime yesterday = dayStartTime.minusDays(1);
        statusChanges = statusProvider.getStatusesForDeferralCheck(yesterday);
        if (statusChanges == null || statusChanges.size() <= 0) {
            return true;
        } else {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.isDefer() && statusChange.getDeferEnum() == 1) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This helper and the three that follow each scan one day's deferral-check list for a defer
     * enum of 1 or 2, ignoring isDefer, and return false for a null list; this one looks two days
     * before dayStartTime.
     */
    public boolean day1DeferralTwoDaysAgo() {
        List<StatusChange> statusChanges = statusProvider.getStatusesForDeferralCheck(dayStartTime.minusDays(2));
        if (statusChanges != null) {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.getDeferEnum() == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as above for enum 1, one day before dayStartTime.
     */
    public boolean day1DeferralYesterday() {
        List<StatusChange> statusChanges = statusProvider.getStatusesForDeferralCheck(dayStartTime.minusDays(1));
        if (statusChanges != null) {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.getDeferEnum() == 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan for enum 2 one day back; calculateDrivingTimes and checkDailyOffDutyTime both use
     * it.
     */
    public boolean day2DeferralYesterday() {
        List<StatusChange> statusChanges = statusProvider.getStatusesForDeferralCheck(dayStartTime.minusDays(1));
        if (statusChanges != null) {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.getDeferEnum() == 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan for enum 2 on the current day.
     */
    public boolean day2DeferralToday() {
        List<StatusChange> statusChanges = statusProvider.getStatusesForDeferralCheck(dayStartTime);
        if (statusChanges != null) {
            for (StatusChange statusChange : statusChanges) {
                if (statusChange.getDeferEnum() == 2) {
                    return true;
                }
            }
        }

        return false;
    }

    public RuleTypes.RuleCountry getRuleCountry() {
        return ruleCountry;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect later setCycle lookups.
     */
    public List<WeeklyParams> getWeeklyParams() {
        return weeklyParams;
    }

    public int getRuleCycle() {
        return ruleCycle;
    }

    /**
     * Recomputes the three deferral flags from dayStartTime on every call and passes them with the
     * event to the validator.
     */
    public void checkDailyOffDutyTime(RegulationTimingsEvent rte) {
        timingValidator.checkDailyOffDutyTime(rte, day1DeferralTwoDaysAgo(),
                day1DeferralYesterday(), day2DeferralYesterday());
    }

    public void fireDailyOffDutyViolation() {
        timingValidator.fireDailyOffDutyViolation();
    }


    /**
     * Evaluation must come first so the broadcast event is built from the results just stored.
     */
    public void evaluateAndBroadcast() {
        evaluate();
        broadcastRegulationTimings();
    }

    /**
     * Runs the same evaluation but neither posts the event nor passes it to the validator.
     */
    public RegulationTimingsEvent evaluateAndReturn() {
        evaluate();
        RegulationTimingsEvent rte = generateRTE();
        return rte;
    }

    /**
     * First aligns the day start so every query below uses the same day. The daily reset result
     * must be computed before the driving and duty calculations because both read it. Optional
     * results are recomputed only when their rule applies and otherwise keep their previous value.
     * The mandatory break result is replaced with a fresh default object on every run, so it is
     * not null when the rule is absent.
     */
    private void evaluate() {
        setDayStartTimeForToday();

        dailyResetResult = calculateDailyResetTimes();
        drivingResult = calculateDrivingTimes(dailyResetResult);
        dailyDutyResult = calculateDailyOnDutyTimes(dailyResetResult);

        if (hasDailyOffDuty) {
            dailyOffDutyResult = calculateDayOffDutyTime();
        }
        if (hasOffDutyDeferralOption()) {
            twoDayOffDutyResult = calculateTwoDayOffDutyTime();
            twoDayDrivingResult = calculateTwoDayDrivingTimes();
        }
        weeklyDutyResult = calculateWeeklyOnDutyTimes();

        mandatoryBreakResult = new MandatoryBreakResult();
        if (hasWeeklyReset) {
            weeklyOffDutyResult = calculateWeeklyOffDutyTimes();
        }

        if (hasMandatoryBreakRule) {
            mandatoryBreakResult = calculateMandatoryRuleTimes();
        }
    }

    /**
     * Steps back exactly one day when the current UTC time is before dayStartTime. Example: a day
     * start of 06:00 with a clock reading 04:00 on the same date becomes 06:00 on the previous
     * date. A clock already past the day start leaves it unchanged.
     */
    public void setDayStartTimeForToday() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        if (now.isBefore(dayStartTime)) {
            dayStartTime = dayStartTime.minusDays(1);
        }
    }

    /**
     * The same event object goes first to EventBus subscribers and then to the validator, so both
     * work on one shared instance.
     */
    public void broadcastRegulationTimings() {
        RegulationTimingsEvent rte = generateRTE();

        EventBus.getDefault().post(rte);

        timingValidator.processRTE(rte);
    }

    /**
     * Fills the event block by block from the non-null results. The Canadian on-duty fields are
     * written before the off-duty block, so a Canadian off-duty result then overwrites the weekly
     * checkpoint time and the duty time since the 24-hour break.
     */
    private RegulationTimingsEvent generateRTE() {
        RegulationTimingsEvent rte = new RegulationTimingsEvent();
        if (dailyResetResult != null) {
            rte.setLastRestType(dailyResetResult.getLastRestType());
            rte.setLastRestTimeMillis(dailyResetResult.getLastBreakTime());
            rte.setLastSleeperTimeMillis(dailyResetResult.getLastSleeperBerthTime());
            rte.setTimeInFirstSleeperSplit(dailyResetResult.getTimeInFirstSleeperSplit());

            // The workshift checkpoint time is set only when the reset search found a checkpoint;
            // otherwise the event keeps its default.
            if (dailyResetResult.getCheckpoint() != null) {
                rte.setWorkshiftCheckpointTime(dailyResetResult.getCheckpoint().getTimeMillis());
            }
        }
        if (drivingResult != null) {
            rte.setDailyDrivingUsedMillis(drivingResult.getDrivingTimeUsed());
            rte.setDailyDrivingLimitMillis(drivingResult.getDrivingTimeLimit());
            rte.setDailyDrivingRemainingMillis(drivingResult.getDrivingTimeRemaining());
            rte.setIsDrivingTimeExtended(drivingResult.isTimeExtended());
        }
        if (dailyDutyResult != null) {
            rte.setWorkshiftWindowUsedMillis(dailyDutyResult.getWorkshiftWindowTimeUsed());
            rte.setWorkshiftWindowLimitMillis(dailyDutyResult.getWorkshiftWindowTimeLimit());
            rte.setWorkshiftWindowRemainingMillis(dailyDutyResult.getWorkshiftWindowTimeRemaining());
            rte.setDailyOnDutyUsedMillis(dailyDutyResult.getDailyDutyTimeUsed());
            rte.setDailyOnDutyLimitMillis(dailyDutyResult.getDailyDutyTimeLimit());
            rte.setDailyOnDutyRemainingMillis(dailyDutyResult.getDailyDutyTimeRemaining());
            rte.setWorkshiftDutyLimitMillis(dailyDutyResult.getWorkshiftDutyTimeLimit());
            rte.setWorkshiftDutyRemainingMillis(dailyDutyResult.getWorkshiftDutyTimeRemaining());
            rte.setWorkshiftDutyUsedMillis(dailyDutyResult.getWorkshiftDutyTimeUsed());
            rte.setDayCheckpointTime(dailyDutyResult.getDailyCheckpoint());
        }
        if (dailyOffDutyResult != null) {
            rte.setDayOffDutyCompulsoryTimeLimit(dailyOffDutyResult.getCompulsoryTimeLimit());
            rte.setDayOffDutyCompulsoryTimeUsed(dailyOffDutyResult.getCompulsoryTimeUsed());
            rte.setDayOffDutyCompulsoryTimeRemaining(dailyOffDutyResult.getCompulsoryTimeRemaining());
            rte.setDayOffDutyNonCompulsoryTimeLimit(dailyOffDutyResult.getNonCompulsoryTimeLimit());
            rte.setDayOffDutyNonCompulsoryTimeUsed(dailyOffDutyResult.getNonCompulsoryTimeUsed());
            rte.setDayOffDutyNonCompulsoryTimeRemaining(dailyOffDutyResult.getNonCompulsoryTimeRemaining());
        }
        if (twoDayOffDutyResult != null) {
            rte.setTwoDayOffDutyTimeUsed(twoDayOffDutyResult.getCompulsoryTimeUsed());
            rte.setTwoDayOffDutyTimeLimit(twoDayOffDutyResult.getCompulsoryTimeLimit());
            rte.setTwoDayOffDutyTimeRemaining(twoDayOffDutyResult.getCompulsoryTimeRemaining());
        }
        // Only the day driving time used is taken from the two-day driving result.
        if (twoDayDrivingResult != null) {
            rte.setTwoDayDrivingTimeUsed(twoDayDrivingResult.getDayDrivingTimeUsed());
        }
        if (weeklyDutyResult != null) {
            rte.setWeeklyOnDutyUsedMillis(weeklyDutyResult.getWeeklyDutyTimeUsed());
            rte.setWeeklyOnDutyLimitMillis(weeklyDutyResult.getWeeklyDutyTimeLimit());
            rte.setWeeklyOnDutyRemainingMillis(weeklyDutyResult.getWeeklyDutyTimeRemaining());
            rte.setWeeklyDutyCheckpointTime(weeklyDutyResult.getCheckpointTime());
            if (weeklyDutyResult instanceof CanadaCycleOnDutyResult) {
                // The event's needs-24-hour-break flag is the negation of the result's has-taken
                // flag.
                rte.setNeeds24HourBreak(!((CanadaCycleOnDutyResult) weeklyDutyResult).isHasTaken24HourBreak());
                rte.setNeeds24HourBreakCheckpointTime(((CanadaCycleOnDutyResult) weeklyDutyResult)
                        .getHasTaken24HourBreakCheckpointTime());
                rte.setDutyTimeSince24HourBreak(((CanadaCycleOnDutyResult) weeklyDutyResult)
                        .getDutyTimeSince24HourBreak());
                rte.setDutyTimeSince24HourBreakLimit(((CanadaCycleOnDutyResult) weeklyDutyResult)
                        .getDutyTimeSince24HourBreakLimit());
                rte.setDutyTimeSince24HourBreakCheckpointTime(((CanadaCycleOnDutyResult) weeklyDutyResult)
                        .getDutyTimeSince24HourBreakCheckpointTime());
            }
        }
        if (weeklyOffDutyResult != null) {
            // Besides overwriting the two values noted above, a Canadian off-duty result also
            // hides the weekly on-duty dial.
            if (weeklyOffDutyResult instanceof CanadaCycleOffDutyResult) {
                rte.setShowWeeklyOnDutyDial(false);
                rte.setWeeklyDutyCheckpointTime(((CanadaCycleOffDutyResult) weeklyOffDutyResult).
                        getCycleCheckpointTime());
                rte.setDutyTimeSince24HourBreak(((CanadaCycleOffDutyResult) weeklyOffDutyResult).
                        getTimeSince24HourBreak());
                rte.setOffDutyTime23Days(((CanadaCycleOffDutyResult) weeklyOffDutyResult).getOffDutyTime23Days());
            }
            rte.setWeeklyOffDutyUsedMillis(weeklyOffDutyResult.getOffDutyTimeUsed());
            rte.setWeeklyOffDutyLimitMillis(weeklyOffDutyResult.getOffDutyTimeLimit());
            rte.setWeeklyOffDutyRemainingMillis(weeklyOffDutyResult.getOffDutyTimeRemaining());
            rte.setAllowWeeklyReset(weeklyOffDutyResult.isShouldAllowReset());
            rte.setCycleResetStatus(weeklyOffDutyResult.getStatusForReset());
        }
        if (mandatoryBreakResult != null) {
            rte.setHasMandatoryRule(mandatoryBreakResult.isHasRule());
            rte.setMandatoryRuleBreakTakenMillis(mandatoryBreakResult.getBreakTime());
            rte.setMandatoryRuleBreakRequirement(mandatoryBreakResult.getBreakTimeRequirement());
            rte.setMandatoryRuleDutyMillis(mandatoryBreakResult.getOnDutyTime());
            rte.setMandatoryRuleDutyLimit(mandatoryBreakResult.getOnDutyTimeLimit());
            rte.setMandatoryBreakCheckpointTime(mandatoryBreakResult.getCheckpointTime());
        } else {
            rte.setHasMandatoryRule(false);
        }

        // These configuration values go into every event regardless of which results exist,
        // together with the fixed split-break bounds below.
        rte.setWarningThreshold(warningThreshold);
        rte.setMinimumBreakTime(minimumBreakTime);
        rte.setDailyResetTimeLimitMillis(dailyResetDuration);
        rte.setTotalSplitBreakRequirement(splitBreakTotalLength);
        rte.setDailyResetOffDutyLimitMillis(7200000L); // 2 hours
        rte.setDailyResetSleeperBerthLimitMillis(28800000L); // 8 hours
        rte.setRuleCountry(ruleCountry);
        rte.setCoDriverEvent(isCoDriver);
        return rte;
    }

    /**
     * Builds the checkpoint finder's parameters from the reset, compulsory, non-compulsory and
     * split-break durations, bounded by the fixed split lengths, over the full checkpoint status
     * list. The returned result selects the workshift statuses for the driving and duty
     * calculations.
     */
    private DailyResetResult calculateDailyResetTimes() {
        List<StatusChange> statusList = statusProvider.getStatusesForDailyCheckpoint();

        DailyCheckpointFinderParams dailyCheckpointFinderParams = new DailyCheckpointFinderParams.Builder()
                .totalBreakTime(dailyResetDuration)
                .compulsoryBreakTime(dailyOffDutyCompulsory)
                .totalSplitBreakDurationRequirement(splitBreakTotalLength)
                .nonCompulsoryBreakTime(dailyOffDutyNonCompulsory)
                .statusList(statusList)
                .maxSplitBreakDuration(28800000L) // 8 hours
                .minSplitBreakDuration(7200000L) // 2 hours
                .build();

        return ruleSet.getDailyCheckpointFinder().getDailyResetTimes(dailyCheckpointFinderParams);
    }

    /**
     * Workshift statuses come from the reset result. The two day-and-workshift calculators also
     * get today's statuses. When deferral exists but is no longer available, the workshift list
     * becomes a whole day's statuses and the limit is doubled with no extension; for example,
     * 36,000,000 ms becomes 72,000,000 ms.
     */
    private DrivingResult calculateDrivingTimes(DailyResetResult dailyResetResult) {
        DrivingTimeParams drivingTimeParams;
        DrivingTimeCalculator drivingTimeCalculator = ruleSet.getDrivingTimeCalculator();
        List<StatusChange> statusListForWorkshift = statusProvider.getStatusesForDailyTimeCalculation(dailyResetResult);

        if ((drivingTimeCalculator instanceof DayAndWorkshiftDrivingTimeCalculator ||
                drivingTimeCalculator instanceof DayAndWorkshiftExtensionDrivingTimeCalculator)) {
            List<StatusChange> statusListForDay = statusProvider.getStatusesForDay(dayStartTime);

            if (hasOffDutyDeferralOption() && !isDeferralAvailable()) {
                // A deferral with enum 1 or 2 recorded yesterday selects yesterday's statuses;
                // otherwise today's are used.
                if (day1DeferralYesterday() || day2DeferralYesterday()) {
                    statusListForWorkshift = statusProvider.getStatusesForDay(dayStartTime.minusDays(1));
                } else {
                    statusListForWorkshift = statusProvider.getStatusesForDay(dayStartTime);
                }

                long doubledlDrivingLimit = drivingLimit * 2; // Double the current days driving limit
                drivingTimeParams = new DrivingTimeParams.Builder(doubledlDrivingLimit, statusListForWorkshift).
                        statusesForDay(statusListForDay).
                        build();
            } else {
                drivingTimeParams = new DrivingTimeParams.Builder(drivingLimit, statusListForWorkshift).
                        statusesForDay(statusListForDay).
                        extensionTime(extensionTime).
                        build();
            }
        } else {
            // Any other driving calculator gets only the workshift statuses, the plain limit and
            // the extension time.
            drivingTimeParams = new DrivingTimeParams.Builder(drivingLimit, statusListForWorkshift).
                    extensionTime(extensionTime).
                    build();
        }

        return ruleSet.getDrivingTimeCalculator().calculateTimes(drivingTimeParams);
    }

    /**
     * Appends the statuses of the day before yesterday and of yesterday into the list returned for
     * the earlier day. It pairs them with an empty workshift list and a doubled limit without
     * extension.
     */
    private DrivingResult calculateTwoDayDrivingTimes() {
        DrivingTimeParams drivingTimeParams;

        List<StatusChange> statusListForDay = statusProvider.getStatusesForDay(dayStartTime.minusDays(2));
        List<StatusChange> statusListDayMinusOne = statusProvider.getStatusesForDay(dayStartTime.minusDays(1));
        statusListForDay.addAll(statusListDayMinusOne);

        long doubledlDrivingLimit = drivingLimit * 2; // Double the current days driving limit
        List<StatusChange> statusListForWorkshift = new ArrayList<>();
        drivingTimeParams = new DrivingTimeParams.Builder(doubledlDrivingLimit, statusListForWorkshift).
                statusesForDay(statusListForDay).
                build();

        return ruleSet.getDrivingTimeCalculator().calculateTimes(drivingTimeParams);
    }

    /**
     * Both branches pass the duty and window limits and the split flag taken from the reset
     * result, so that result must not be null. Only the day-duty calculator also receives today's
     * statuses.
     */
    private DailyDutyResult calculateDailyOnDutyTimes(DailyResetResult dailyResetResult) {
        DailyDutyTimeParams dailyDutyTimeParams;
        List<StatusChange> statusList = statusProvider.getStatusesForDailyTimeCalculation(dailyResetResult);
        WorkshiftDutyTimeCalculator workshiftDutyTimeCalculator = ruleSet.getWorkshiftDutyTimeCalculator();

        if (workshiftDutyTimeCalculator instanceof DayDutyTimeCalculator) {
            List<StatusChange> statusesForDay = statusProvider.getStatusesForDay(dayStartTime);

            dailyDutyTimeParams = new DailyDutyTimeParams.Builder()
                    .dailyDutyTimeLimit(dailyDutyLimit)
                    .dailyDutyWindowTimeLimit(dailyDutyWindowLimit)
                    .isTimeSplit(dailyResetResult.isTimeSplit())
                    .statusesForDay(statusesForDay)
                    .statusesForWorkshift(statusList)
                    .build();
        } else {
            dailyDutyTimeParams = new DailyDutyTimeParams.Builder()
                    .dailyDutyTimeLimit(dailyDutyLimit)
                    .dailyDutyWindowTimeLimit(dailyDutyWindowLimit)
                    .isTimeSplit(dailyResetResult.isTimeSplit())
                    .statusesForWorkshift(statusList)
                    .build();
        }
        return workshiftDutyTimeCalculator.calculateTimes(dailyDutyTimeParams);
    }

    /**
     * Evaluates the previous day rather than the current one. It uses the statuses of the day
     * before dayStartTime, the status preceding that day's start, and the first status after the
     * current day start. Building from UTC and copying the millis keeps the derived start in UTC.
     */
    private DailyOffDutyResult calculateDayOffDutyTime() {
        DailyOffDutyTimeParams dailyOffDutyTimeParams;
        DateTime oneDayAgoStartTime = new DateTime(DateTimeZone.UTC).
                withMillis(dayStartTime.getMillis()).minusDays(1);
        List<StatusChange> statusList = statusProvider.getStatusesForDay(oneDayAgoStartTime);
        StatusChange todayStatus = statusProvider.getStatusPriorToTime(oneDayAgoStartTime);

        StatusChange tomorrowStatus = statusProvider.getStatusAfterTime(dayStartTime);

        dailyOffDutyTimeParams = new DailyOffDutyTimeParams.Builder()
                .compulsoryBreakTime(dailyOffDutyCompulsory)
                .nonCompulsoryBreakTime(dailyOffDutyNonCompulsory)
                .statusesForDay(statusList)
                .statusPriorToToday(todayStatus)
                .statusAfterToday(tomorrowStatus)
                .dayStartTime(oneDayAgoStartTime)
                .build();

         DailyOffDutyResult dailyOffDutyResult =
                 ruleSet.getDayOffDutyTimeCalculator().getDayOffDutyTime(dailyOffDutyTimeParams);
        return dailyOffDutyResult;
    }

    /**
     * Covers the two days starting two days before dayStartTime with both requirements doubled and
     * no boundary statuses. Example: a compulsory time of 36,000,000 ms becomes 72,000,000 ms.
     */
    private DailyOffDutyResult calculateTwoDayOffDutyTime() {
        DailyOffDutyTimeParams dailyOffDutyTimeParams;
        DateTime twoDaysAgoStartTime = new DateTime(DateTimeZone.UTC).
                withMillis(dayStartTime.getMillis()).minusDays(2);
        List<StatusChange> statusList = statusProvider.getStatusesForTwoDays(twoDaysAgoStartTime);
        dailyOffDutyTimeParams = new DailyOffDutyTimeParams.Builder()
                .compulsoryBreakTime(dailyOffDutyCompulsory * 2)
                .nonCompulsoryBreakTime(dailyOffDutyNonCompulsory * 2)
                .statusesForDay(statusList)
                .dayStartTime(twoDaysAgoStartTime)
                .build();

        DailyOffDutyResult dailyOffDutyResult =
                ruleSet.getDayOffDutyTimeCalculator().getTwoDayOffDutyTime(dailyOffDutyTimeParams);
        return dailyOffDutyResult;
    }

    /**
     * Finds the mandatory-break checkpoint in the checkpoint status list, then trims the list to
     * start at that status unless the list holds a single entry. The checkpoint time is stored
     * only when one is found.
     */
    private MandatoryBreakResult calculateMandatoryRuleTimes() {
        List<StatusChange> statusList = statusProvider.getStatusesForDailyCheckpoint();
        StatusChange mandatoryCheckpoint = ruleSet.getMandatoryBreakCheckpointFinder().getCheckPoint(statusList,
                mandatoryBreakTime);

        if (mandatoryCheckpoint != null && statusList.size() != 1) {
            // indexOf finds the checkpoint by equality, so the sublist begins at its first
            // matching element and runs to the end.
            statusList = statusList.subList(statusList.indexOf(mandatoryCheckpoint), statusList.size());
        }
        MandatoryBreakResult mandatoryBreakResult = ruleSet.getMandatoryBreakTimeCalculator().calculateTimes(
                statusList, mandatoryBreakTime, mandatoryDutyLimit);

        if (mandatoryCheckpoint != null) {
            mandatoryBreakResult.setCheckpointTime(mandatoryCheckpoint.getTimeMillis());
        }

        return mandatoryBreakResult;
    }

    /**
     * The sliding window covers numberCycleDays back from dayStartTime. Canada adds a 14-day list
     * and the cycle identifier, and omits the since-24-hour-break limit for cycle 1. Other cycles
     * and other countries pass the first weekly entry's limit from getCycleDutyLimit.
     */
    private WeeklyOnDutyResult calculateWeeklyOnDutyTimes() {
        List<StatusChange> statusListForSlidingWindow = statusProvider.getStatusesForWeeklyDutyCalculation(numberCycleDays,
                dayStartTime);
        CycleOnDutyTimeParams cycleOnDutyTimeParams;
        if (ruleCountry.equals(RuleTypes.RuleCountry.CANADA)) {
            List<StatusChange> statusListFor14DayCheck = statusProvider.getStatusesForWeeklyDutyCalculation(14, dayStartTime);
             if (ruleCycle == 1) {
                 cycleOnDutyTimeParams = new CycleOnDutyTimeParams.Builder().
                         cycleOnDutyTimeLimit(weeklyDutyLimit).
                         statusesForCycleWindow(statusListForSlidingWindow).
                         statusesFor14DayCheck(statusListFor14DayCheck).
                         ruleCycle(ruleCycle).
                         build();
             } else {
                 cycleOnDutyTimeParams = new CycleOnDutyTimeParams.Builder().
                         cycleOnDutyTimeLimit(weeklyDutyLimit).
                         statusesForCycleWindow(statusListForSlidingWindow).
                         statusesFor14DayCheck(statusListFor14DayCheck).
                         ruleCycle(ruleCycle).
                         cycleOnDutySince24HourBreakLimit(getCycleDutyLimit()).
                         build();
             }

        } else {
            cycleOnDutyTimeParams = new CycleOnDutyTimeParams.Builder().
                    cycleOnDutyTimeLimit(weeklyDutyLimit).
                    statusesForCycleWindow(statusListForSlidingWindow).
                    cycleOnDutySince24HourBreakLimit(getCycleDutyLimit()).
                    build();
        }
        return ruleSet.getWeeklyOnDutyTimeCalculator().calculateTimes(cycleOnDutyTimeParams);
    }

    /**
     * Finds the most recent off-duty status within a 14-day window. If one exists, it collects
     * every status from that time onward for the reset check; otherwise that list stays null.
     */
    private CycleOffDutyResult calculateWeeklyOffDutyTimes() {
        List<StatusChange> statusesForResetCheck = null;

        List<StatusChange> statusList = statusProvider.getStatusesForWeeklyOffDutyCalculation(14, dayStartTime);
        StatusChange mostRecentOffDuty = RegulationUtils.getMostRecentOffDuty(statusList);
        if (mostRecentOffDuty != null) {
            statusesForResetCheck = statusProvider.
                    getAllStatusesAfterAndIncludingTime(mostRecentOffDuty.getStatusDateTimeUtc());
        }

        WeeklyOffDutyTimeParams weeklyOffDutyTimeParams;
        // The oil cycle calculator additionally receives the 25-day and 24-day windows, named by
        // the builder for its 24-day and 23-day checks, plus the day start in millis.
        if (ruleSet.getWeeklyOffDutyTimeCalculator() instanceof CanadaOilCycleOffDutyTimeCalculator) {
            List<StatusChange> statusListFor24DayCheck = statusProvider.getStatusesForWeeklyOffDutyCalculation(25, dayStartTime);
            List<StatusChange> statusListFor23DayCheck = statusProvider.getStatusesForWeeklyOffDutyCalculation(24, dayStartTime);
            weeklyOffDutyTimeParams = new WeeklyOffDutyTimeParams.Builder().
                    mostRecentOffDutyStatusChange(mostRecentOffDuty).
                    weeklyOffDutyLimit(weeklyResetDuration).
                    statusesFor24DayCheck(statusListFor24DayCheck).
                    statusesFor23DayCheck(statusListFor23DayCheck).
                    statusesForResetCheck(statusesForResetCheck).
                    dayStartTime(dayStartTime.getMillis()).
                    build();
        } else {
            weeklyOffDutyTimeParams = new WeeklyOffDutyTimeParams.Builder().
                    mostRecentOffDutyStatusChange(mostRecentOffDuty).
                    statusesForResetCheck(statusesForResetCheck).
                    weeklyOffDutyLimit(weeklyResetDuration).
                    build();
        }

        CycleOffDutyResult cycleOffDutyResult = ruleSet.getWeeklyOffDutyTimeCalculator().
                calculateTimes(weeklyOffDutyTimeParams);
        return cycleOffDutyResult;
    }

}
