package com.briratro.redbull.ruleset;

import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.List;

import org.joda.time.DateTime;

/**
 * This is the interface for any regulation logic implementation
 * Note: A key design point is that all implementers of this interface should be stateless with respect to the current time and current state of the baseregulationstate
 * <p/>
 * This enforces that the caller must always supply the current time when potentially infringing or infringed regulations are being assess. In order that the evaluation of
 * each regulation can be done at a specific time the caller should also ensure that the baseregulationstate is set to the correct inflated state prior to calling evaluate all.
 * <p/>
 */
public interface Regulation {

    /**
     * Implementations must hold no state tied to the current time; callers supply the time and
     * inflate the state before each evaluation.
     */
    public void changeDriver();

    public void setDayStartTime(DateTime dayStartTime);

    /**
     * Evaluates all regulations and returns a RegulationTimingsEvent that can be broadcast by the caller to allow other systems
     * e.g. notifications to be updated
     *
     * @return RegulationTimingsEvent
     */
    public RegulationTimingsEvent evaluateAndReturn();

    /**
     * Evaluates all regulations and broadcasts a RegulationTimingsEvent to allow other systems e.g. notifications to be updated
     */
    public void evaluateAndBroadcast();

    public void resetCheckpointTimes();

    /**
     * Used to tell whether a status change opens the day's driving.
     */
    public boolean isFirstDrivingStatusOfDay(StatusChange changeNow);

    public boolean isFirstNonDrivingStatusOfDay(StatusChange statusChange);

    public void checkDailyOffDutyTime(RegulationTimingsEvent regulationsTimingEvent);

    public void fireDailyOffDutyViolation();

    /**
     * alreadyStarted tells the check whether the 24-hour off-duty period has already begun.
     */
    public void check24DayOffDutyRule(RegulationTimingsEvent regulationTimingsEvent, boolean alreadyStarted);

    public RuleTypes.RuleCountry getRuleCountry();

    /**
     * These four queries cover a two-day deferral: day 1 and day 2, relative to today.
     */
    public boolean day1DeferralTwoDaysAgo();

    public boolean day1DeferralYesterday();

    public boolean day2DeferralYesterday();

    public boolean day2DeferralToday();

    public boolean isDeferralAvailable();

    public boolean has24DayOffDutyRule();

    public boolean isWaitingTimeRegulation();

    public boolean hasMinimumBreakTime();

    public boolean hasDrivingExtensionAvailability();

    public boolean hasOffDutyDeferralOption();

    public String getTitle();

    /**
     * The name is misspelled; keep it as it stands, since implementers override it by this exact
     * name.
     */
    public long getMinimimBreakLength();

    public int getRuleCycle();

    /**
     * Sets the cycle read back by getRuleCycle.
     */
    public void setCycle(int cycle);

    public List<WeeklyParams> getWeeklyParams();
}
