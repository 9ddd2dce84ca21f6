/*
 * Carries one snapshot of regulation timing counters, with most durations held as long
 * milliseconds and grouped mostly as used/limit/remaining sets for the workshift window, daily
 * driving, duty, off-duty, weekly, two-day, mandatory-break and 24-hour-break measures. Whatever
 * builds the event fills it through the setters, and readers take values through the getters. The
 * setters store each value exactly as given, with no checks and no synchronization, so the caller
 * must keep used, limit and remaining consistent. A few getters derive values instead: the minute
 * and hour getters divide the stored milliseconds, and the split-break getter falls back to the
 * daily reset limit.
 */
package com.briratro.redbull.eventbus;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.RuleTypes;

/**
 * Mutable bean with no constructor logic, so every long field starts at 0, every boolean at false
 * and every reference at null, except showWeeklyOnDutyDial. Fields can be set in any order,
 * because no setter reads or changes another field.
 */
public class RegulationTimingsEvent {
	/**
	 * Checkpoint fields hold raw long timestamps as passed in. No getter converts them, unlike the
	 * duration fields that have minute or hour views.
	 */
	private long workshiftCheckpointTime;
	private long dayCheckpointTime;
	/**
	 * Each used/limit/remaining set is three independent fields. Remaining is never computed from
	 * the other two here, so a caller that updates only one leaves the set out of step.
	 */
	private long workshiftWindowLimitMillis;
	private long workshiftWindowRemainingMillis;
	private long workshiftWindowUsedMillis;
	private long dailyDrivingLimitMillis;
	private long dailyDrivingRemainingMillis;
	private long dailyDrivingUsedMillis;
	private long workshiftDutyUsedMillis;
	private long workshiftDutyLimitMillis;
	private long workshiftDutyRemainingMillis;
	private long dailyOnDutyUsedMillis;
	private long dailyOnDutyLimitMillis;
	private long dailyOnDutyRemainingMillis;
	/**
	 * These off-duty fields lack the Millis suffix, but nothing here converts them. They are
	 * stored and returned in whatever unit the caller supplies.
	 */
	private long dayOffDutyCompulsoryTimeLimit;
	private long dayOffDutyCompulsoryTimeUsed;
	private long dayOffDutyCompulsoryTimeRemaining;
	private long dayOffDutyNonCompulsoryTimeLimit;
	private long dayOffDutyNonCompulsoryTimeUsed;
	private long dayOffDutyNonCompulsoryTimeRemaining;
	private long weeklyOnDutyUsedMillis;
	private long weeklyOnDutyLimitMillis;
	private long weeklyOnDutyRemainingMillis;
	/**
	 * The only field with a non-default start value. Readers see true until
	 * setShowWeeklyOnDutyDial(false) is called, whereas allowWeeklyReset and the other flags start
	 * false.
	 */
	private boolean showWeeklyOnDutyDial = true; 
	private long weeklyOffDutyUsedMillis;
	private long weeklyOffDutyLimitMillis;
	private long weeklyOffDutyRemainingMillis;
	private boolean allowWeeklyReset;
	private long weeklyDutyCheckpointTime;
	/**
	 * Holds the StatusChange reference passed to the setter, or null if none was set. toString
	 * embeds it through string concatenation, so a null prints as "null".
	 */
	private StatusChange cycleResetStatus;
	
	/**
	 * Mandatory-break inputs are only set and read here. hasMandatoryRule is a separate flag, so
	 * these values are stored whether or not that flag is true.
	 */
	private long mandatoryRuleBreakTakenMillis;
	private long mandatoryRuleDutyMillis;
	private long mandatoryRuleDutyLimit;
	private long mandatoryRuleBreakRequirement;
	private long mandatoryBreakCheckpointTime;
	
	private long dailyResetOffDutyLimitMillis;
	private long dailyResetSleeperBerthLimitMillis;
	/**
	 * Read through getTotalSplitBreakRequirement, which treats any value of zero or below as unset
	 * and substitutes dailyResetTimeLimitMillis.
	 */
	private long totalSplitBreakRequirement;
	private long dailyResetTimeLimitMillis;
	/**
	 * Nested enum from RegulationUtils. Its value is null until setLastRestType is called.
	 */
	private RegulationUtils.RestType lastRestType;
	private long lastRestTimeMillis;
	private long lastSleeperTimeMillis;
	private long timeInFirstSleeperSplit;
	
	/**
	 * Two-day counters. toString prints the off-duty used/limit/remaining values of this group
	 * alongside the day-level fields.
	 */
	private long twoDayOffDutyTimeUsed;
	private long twoDayDrivingTimeUsed;
	private long twoDayOffDutyTimeLimit;
	private long twoDayOffDutyTimeRemaining;
	
	private boolean hasMandatoryRule;
	
	/**
	 * Both values are stored as given. No getter in this class compares another counter against
	 * them.
	 */
	private long warningThreshold;
	private long minimumBreakTime;
	
	/**
	 * Stored from setCoDriverEvent's isCoDriverEvent argument. The reader is isCoDriverEvent(),
	 * which matches the boolean-getter naming used for other flags here.
	 */
	private boolean coDriverEvent;

    /**
     * The setter for this flag is setIsDrivingTimeExtended and the getter is
     * isDrivingTimeExtended(), so the field name and the accessor names share the "is" prefix.
     */
    private boolean isDrivingTimeExtended;
    
    /**
     * The getter is named needs24HourBreak(), without an "is" or "get" prefix, so bean-style tools
     * that look for isNeeds24HourBreak will not find it.
     */
    private boolean needs24HourBreak;
    
    private long dutyTimeSince24HourBreak;
    private long offDutyTime23Days;
    private long dutyTimeSince24HourBreakLimit;
    /**
     * Nested enum from RuleTypes, null until set. It is included in toString as the last field.
     */
    private RuleTypes.RuleCountry ruleCountry;

	public long getDailyResetTimeLimitMillis() {
		return dailyResetTimeLimitMillis;
	}

	public void setDailyResetTimeLimitMillis(long dailyResetTimeLimitMillis) {
		this.dailyResetTimeLimitMillis = dailyResetTimeLimitMillis;
	}

	public RegulationUtils.RestType getLastRestType() {
		return lastRestType;
	}

	public void setLastRestType(RegulationUtils.RestType lastRestType) {
		this.lastRestType = lastRestType;
	}

	public long getLastRestTimeMillis() {
		return lastRestTimeMillis;
	}

	public void setLastRestTimeMillis(long lastRestTimeMillis) {
		this.lastRestTimeMillis = lastRestTimeMillis;
	}

	public long getLastSleeperTimeMillis() {
		return lastSleeperTimeMillis;
	}

	public void setLastSleeperTimeMillis(long lastSleeperTimeMillis) {
		this.lastSleeperTimeMillis = lastSleeperTimeMillis;
	}

	public long getDailyDrivingUsedMillis() {
		return dailyDrivingUsedMillis;
	}

	public void setDailyDrivingUsedMillis(long dailyDrivingUsedMillis) {
		this.dailyDrivingUsedMillis = dailyDrivingUsedMillis;
	}

	public long getDailyDrivingLimitMillis() {
		return dailyDrivingLimitMillis;
	}

	public void setDailyDrivingLimitMillis(long dailyDrivingLimitMillis) {
		this.dailyDrivingLimitMillis = dailyDrivingLimitMillis;
	}

	public long getDailyDrivingRemainingMillis() {
		return dailyDrivingRemainingMillis;
	}

	public void setDailyDrivingRemainingMillis(long dailyDrivingRemainingMillis) {
		this.dailyDrivingRemainingMillis = dailyDrivingRemainingMillis;
	}

	public long getWorkshiftWindowUsedMillis() {
		return workshiftWindowUsedMillis;
	}

	public void setWorkshiftWindowUsedMillis(long workshiftWindowUsedMillis) {
		this.workshiftWindowUsedMillis = workshiftWindowUsedMillis;
	}

	public long getWorkshiftWindowLimitMillis() {
		return workshiftWindowLimitMillis;
	}

	public void setWorkshiftWindowLimitMillis(long workshiftWindowLimitMillis) {
		this.workshiftWindowLimitMillis = workshiftWindowLimitMillis;
	}

	public long getWorkshiftWindowRemainingMillis() {
		return workshiftWindowRemainingMillis;
	}

	public void setWorkshiftWindowRemainingMillis(
			long workshiftWindowRemainingMillis) {
		this.workshiftWindowRemainingMillis = workshiftWindowRemainingMillis;
	}

	public long getDailyOnDutyUsedMillis() {
		return dailyOnDutyUsedMillis;
	}

	public void setDailyOnDutyUsedMillis(long dailyOnDutyUsedMillis) {
		this.dailyOnDutyUsedMillis = dailyOnDutyUsedMillis;
	}

	public long getDailyOnDutyLimitMillis() {
		return dailyOnDutyLimitMillis;
	}
	
	

	public void setDailyOnDutyLimitMillis(long dailyOnDutyLimitMillis) {
		this.dailyOnDutyLimitMillis = dailyOnDutyLimitMillis;
	}

	public long getDailyOnDutyRemainingMillis() {
		return dailyOnDutyRemainingMillis;
	}

	public void setDailyOnDutyRemainingMillis(long dailyOnDutyRemainingMillis) {
		this.dailyOnDutyRemainingMillis = dailyOnDutyRemainingMillis;
	}

	public long getWorkshiftCheckpointTime() {
		return workshiftCheckpointTime;
	}

	public void setWorkshiftCheckpointTime(long workshiftCheckpointTime) {
		this.workshiftCheckpointTime = workshiftCheckpointTime;
	}

	public long getWeeklyOnDutyUsedMillis() {
		return weeklyOnDutyUsedMillis;
	}

	public void setWeeklyOnDutyUsedMillis(long weeklyOnDutyUsedMillis) {
		this.weeklyOnDutyUsedMillis = weeklyOnDutyUsedMillis;
	}

	public long getWeeklyOnDutyLimitMillis() {
		return weeklyOnDutyLimitMillis;
	}

	public void setWeeklyOnDutyLimitMillis(long weeklyOnDutyLimitMillis) {
		this.weeklyOnDutyLimitMillis = weeklyOnDutyLimitMillis;
	}

	public long getWeeklyOnDutyRemainingMillis() {
		return weeklyOnDutyRemainingMillis;
	}

	public void setWeeklyOnDutyRemainingMillis(long weeklyOnDutyRemainingMillis) {
		this.weeklyOnDutyRemainingMillis = weeklyOnDutyRemainingMillis;
	}
	
	public long getWeeklyOffDutyUsedMillis() {
		return weeklyOffDutyUsedMillis;
	}

	public void setWeeklyOffDutyUsedMillis(long weeklyOffDutyUsedMillis) {
		this.weeklyOffDutyUsedMillis = weeklyOffDutyUsedMillis;
	}

	public long getWeeklyOffDutyLimitMillis() {
		return weeklyOffDutyLimitMillis;
	}

	public void setWeeklyOffDutyLimitMillis(long weeklyOffDutyLimitMillis) {
		this.weeklyOffDutyLimitMillis = weeklyOffDutyLimitMillis;
	}

	public long getWeeklyOffDutyRemainingMillis() {
		return weeklyOffDutyRemainingMillis;
	}

	/**
	 * Boolean accessor using the "is" prefix on the field name, matching the setter below.
	 */
	public boolean isAllowWeeklyReset() {
		return allowWeeklyReset;
	}

	public void setAllowWeeklyReset(boolean allowWeeklyReset) {
		this.allowWeeklyReset = allowWeeklyReset;
	}

	public long getTwoDayOffDutyTimeUsed() {
		return twoDayOffDutyTimeUsed;
	}

	public void setTwoDayOffDutyTimeUsed(long twoDayOffDutyTimeUsed) {
		this.twoDayOffDutyTimeUsed = twoDayOffDutyTimeUsed;
	}

	public long getTwoDayDrivingTimeUsed() {
		return twoDayDrivingTimeUsed;
	}

	public void setTwoDayDrivingTimeUsed(long twoDayDrivingTimeUsed) {
		this.twoDayDrivingTimeUsed = twoDayDrivingTimeUsed;
	}

	public long getTwoDayOffDutyTimeLimit() {
		return twoDayOffDutyTimeLimit;
	}

	public void setTwoDayOffDutyTimeLimit(long twoDayOffDutyTimeLimit) {
		this.twoDayOffDutyTimeLimit = twoDayOffDutyTimeLimit;
	}

	public long getTwoDayOffDutyTimeRemaining() {
		return twoDayOffDutyTimeRemaining;
	}

	public void setTwoDayOffDutyTimeRemaining(long twoDayOffDutyTimeRemaining) {
		this.twoDayOffDutyTimeRemaining = twoDayOffDutyTimeRemaining;
	}

	public void setWeeklyOffDutyRemainingMillis(long weeklyOffDutyRemainingMillis) {
		this.weeklyOffDutyRemainingMillis = weeklyOffDutyRemainingMillis;
	}

	public long getWeeklyDutyCheckpointTime() {
		return weeklyDutyCheckpointTime;
	}

	public void setWeeklyDutyCheckpointTime(long weeklyDutyCheckpointTime) {
		this.weeklyDutyCheckpointTime = weeklyDutyCheckpointTime;
	}
	
	/**
	 * Setter placed before its getter. Both pass the same reference straight through, so later
	 * changes to that StatusChange object show up through this event.
	 */
	public void setCycleResetStatus(StatusChange status) {
		this.cycleResetStatus = status;
	}
	
	public StatusChange getCycleResetStatus() {
		return cycleResetStatus;
	}

	public long getMandatoryRuleBreakTakenMillis() {
		return mandatoryRuleBreakTakenMillis;
	}

	public void setMandatoryRuleBreakTakenMillis(long mandatoryRuleBreakTakenMillis) {
		this.mandatoryRuleBreakTakenMillis = mandatoryRuleBreakTakenMillis;
	}

	public long getMandatoryRuleDutyMillis() {
		return mandatoryRuleDutyMillis;
	}

	public void setMandatoryRuleDutyMillis(long mandatoryRuleDutyMillis) {
		this.mandatoryRuleDutyMillis = mandatoryRuleDutyMillis;
	}

	public long getMandatoryRuleDutyLimit() {
		return mandatoryRuleDutyLimit;
	}

	public void setMandatoryRuleDutyLimit(long mandatoryRuleDutyLimit) {
		this.mandatoryRuleDutyLimit = mandatoryRuleDutyLimit;
	}

	public long getMandatoryBreakCheckpointTime() {
		return mandatoryBreakCheckpointTime;
	}

	public void setMandatoryBreakCheckpointTime(long mandatoryBreakCheckpointTime) {
		this.mandatoryBreakCheckpointTime = mandatoryBreakCheckpointTime;
	}

	public long getDailyResetSleeperBerthLimitMillis() {
		return dailyResetSleeperBerthLimitMillis;
	}

	public void setDailyResetSleeperBerthLimitMillis(
			long dailyResetSleeperBerthLimitMillis) {
		this.dailyResetSleeperBerthLimitMillis = dailyResetSleeperBerthLimitMillis;
	}

	public long getDailyResetOffDutyLimitMillis() {
		return dailyResetOffDutyLimitMillis;
	}

	public void setDailyResetOffDutyLimitMillis(long dailyResetOffDutyLimitMillis) {
		this.dailyResetOffDutyLimitMillis = dailyResetOffDutyLimitMillis;
	}
	
	/**
	 * The getter name keeps the field's "has" after "is", giving isHasMandatoryRule, and callers
	 * must use that exact name.
	 */
	public boolean isHasMandatoryRule() {
		return hasMandatoryRule;
	}

	public void setHasMandatoryRule(boolean hasMandatoryRule) {
		this.hasMandatoryRule = hasMandatoryRule;
	}

	public long getMandatoryRuleBreakRequirement() {
		return mandatoryRuleBreakRequirement;
	}

	public void setMandatoryRuleBreakRequirement(long mandatoryRuleBreakRequirement) {
		this.mandatoryRuleBreakRequirement = mandatoryRuleBreakRequirement;
	}
	
	/**
	 * The parameter is named isCoDriverEvent but is written to the coDriverEvent field. The
	 * accessor below returns that field.
	 */
	public void setCoDriverEvent(boolean isCoDriverEvent) {
		this.coDriverEvent = isCoDriverEvent;
	}
	
	public boolean isCoDriverEvent() {
		return this.coDriverEvent;
	}

	public long getTimeInFirstSleeperSplit() {
		return timeInFirstSleeperSplit;
	}

	public void setTimeInFirstSleeperSplit(long timeInFirstSleeperSplit) {
		this.timeInFirstSleeperSplit = timeInFirstSleeperSplit;
	}
	
	public boolean isDrivingTimeExtended() {
		return isDrivingTimeExtended;
	}
	
	/**
	 * Plain field read. The value is false unless setNeeds24HourBreak(true) was called, with no
	 * link to dutyTimeSince24HourBreak or its limit.
	 */
	public boolean needs24HourBreak() {
		return needs24HourBreak;
	}

	public void setNeeds24HourBreak(boolean needs24HourBreak) {
		this.needs24HourBreak = needs24HourBreak;
	}

	public void setIsDrivingTimeExtended(boolean isDrivingTimeExtended) {
		this.isDrivingTimeExtended = isDrivingTimeExtended;
	}
	
	public long getWarningThreshold() {
		return warningThreshold;
	}

	public void setWarningThreshold(long warningThreshold) {
		this.warningThreshold = warningThreshold;
	}
	
	public long getMinimumBreakTime() {
		return minimumBreakTime;
	}
	
	public void setMinimumBreakTime(long minimumBreakTime) {
		this.minimumBreakTime = minimumBreakTime;
	}

	/**
	 * Integer division truncates: 5,399,999 ms becomes 5,399 seconds and then 89 minutes. Negative
	 * values truncate toward zero, so -90,000 ms gives -1.
	 */
	public int getDailyDrivingUsedMins(){
		return (int) (this.dailyDrivingUsedMillis / 1000 / 60);
	}

	/**
	 * Same truncation as the used-minutes getter. For example, 59,999 ms remaining reports 0
	 * minutes.
	 */
	public int getDailyDrivingRemainingMins(){
		return (int) (this.dailyDrivingRemainingMillis / 1000 / 60);
	}

	/**
	 * Derives from workshiftWindowUsedMillis, not dailyOnDutyUsedMillis or
	 * workshiftDutyUsedMillis. Changing which field feeds this changes what every caller of this
	 * minute value sees.
	 */
	public int getDailyDutyUsedMins(){
		return (int) (this.workshiftWindowUsedMillis  / 1000 / 60);
	}

	/**
	 * Derives from workshiftWindowRemainingMillis, the same source family as getDailyDutyUsedMins
	 * above.
	 */
	public int getDailyDutyRemainingMins(){
		return (int) (this.workshiftWindowRemainingMillis / 1000 / 60);
	}

	/**
	 * Converts weeklyOnDutyUsedMillis to whole minutes by truncation. For example, 216,000,000 ms
	 * becomes 3,600 minutes.
	 */
	public int getWeeklyDutyUsedMins(){
		return (int) (this.weeklyOnDutyUsedMillis / 1000 / 60);
	}

	public int getWeeklyDutyRemainingMins(){
		return (int) (this.weeklyOnDutyRemainingMillis / 1000 / 60);
	}

	/**
	 * Truncates to whole hours. For example, 39,600,000 ms gives 11, and 41,399,999 ms also gives
	 * 11 because 41,399 seconds are 689 minutes and then 11 hours.
	 */
	public int getDailyDrivingLimitHours(){
		return (int) (this.dailyDrivingLimitMillis / 1000 / 60 / 60);
	}
	/**
	 * Hour view of workshiftWindowLimitMillis. The separate workshiftDutyLimitMillis field has no
	 * hour getter.
	 */
	public int getWorkshiftDutyLimitHours(){
		return (int) (this.workshiftWindowLimitMillis / 1000 / 60 / 60);
	}

	/**
	 * Hour view of dailyOnDutyLimitMillis, so it can differ from getWorkshiftDutyLimitHours even
	 * though both names say duty.
	 */
	public int getDailyDutyLimitHours(){
		return (int) (this.dailyOnDutyLimitMillis / 1000 / 60 / 60);
	}

	/**
	 * Truncating hour view of the weekly on-duty limit. For example, 252,000,000 ms gives 70.
	 */
	public int getWeeklyDutyLimitHours(){
		return (int) (this.weeklyOnDutyLimitMillis / 1000 / 60 / 60);
	}

	public long getDayOffDutyCompulsoryTimeLimit() {
		return dayOffDutyCompulsoryTimeLimit;
	}

	public void setDayOffDutyCompulsoryTimeLimit(
			long dayOffDutyCompulsoryTimeLimit) {
		this.dayOffDutyCompulsoryTimeLimit = dayOffDutyCompulsoryTimeLimit;
	}

	public long getDayOffDutyCompulsoryTimeUsed() {
		return dayOffDutyCompulsoryTimeUsed;
	}

	public void setDayOffDutyCompulsoryTimeUsed(
			long dayOffDutyCompulsoryTimeUsed) {
		this.dayOffDutyCompulsoryTimeUsed = dayOffDutyCompulsoryTimeUsed;
	}

	public long getDayOffDutyCompulsoryTimeRemaining() {
		return dayOffDutyCompulsoryTimeRemaining;
	}

	public void setDayOffDutyCompulsoryTimeRemaining(
			long dayOffDutyCompulsoryTimeRemaining) {
		this.dayOffDutyCompulsoryTimeRemaining = dayOffDutyCompulsoryTimeRemaining;
	}

	public long getDayOffDutyNonCompulsoryTimeLimit() {
		return dayOffDutyNonCompulsoryTimeLimit;
	}

	public void setDayOffDutyNonCompulsoryTimeLimit(
			long dayOffDutyNonCompulsoryTimeLimit) {
		this.dayOffDutyNonCompulsoryTimeLimit = dayOffDutyNonCompulsoryTimeLimit;
	}

	public long getDayOffDutyNonCompulsoryTimeUsed() {
		return dayOffDutyNonCompulsoryTimeUsed;
	}

	public void setDayOffDutyNonCompulsoryTimeUsed(
			long dayOffDutyNonCompulsoryTimeUsed) {
		this.dayOffDutyNonCompulsoryTimeUsed = dayOffDutyNonCompulsoryTimeUsed;
	}

	public long getDayOffDutyNonCompulsoryTimeRemaining() {
		return dayOffDutyNonCompulsoryTimeRemaining;
	}

	public RuleTypes.RuleCountry getRuleCountry() {
		return ruleCountry;
	}

	public void setRuleCountry(RuleTypes.RuleCountry ruleCountry) {
		this.ruleCountry = ruleCountry;
	}

	public long getDutyTimeSince24HourBreak() {
		return dutyTimeSince24HourBreak;
	}

	public void setDutyTimeSince24HourBreak(long dutyTimeSince24HourBreak) {
		this.dutyTimeSince24HourBreak = dutyTimeSince24HourBreak;
	}

	public long getOffDutyTime23Days() {
		return offDutyTime23Days;
	}

	public void setOffDutyTime23Days(long offDutyTime23Days) {
		this.offDutyTime23Days = offDutyTime23Days;
	}

	public long getDutyTimeSince24HourBreakLimit() {
		return dutyTimeSince24HourBreakLimit;
	}

	public void setDutyTimeSince24HourBreakLimit(long dutyTimeSince24HourBreakLimit) {
		this.dutyTimeSince24HourBreakLimit = dutyTimeSince24HourBreakLimit;
	}

	public void setDayOffDutyNonCompulsoryTimeRemaining(
			long dayOffDutyNonCompulsoryTimeRemaining) {
		this.dayOffDutyNonCompulsoryTimeRemaining = dayOffDutyNonCompulsoryTimeRemaining;
	}
	public boolean isShowWeeklyOnDutyDial() {
		return showWeeklyOnDutyDial;
	}

	public void setShowWeeklyOnDutyDial(boolean showWeeklyOnDutyDial) {
		this.showWeeklyOnDutyDial = showWeeklyOnDutyDial;
	}

	/**
	 * Reads a field declared further down the class. Java fields start at 0 regardless of where
	 * they are declared, so this returns 0 until the setter runs.
	 */
	public long getNeeds24HourBreakCheckpointTime() {
		return needs24HourBreakCheckpointTime;
	}

	public void setNeeds24HourBreakCheckpointTime(long needs24HourBreakCheckpointTime) {
		this.needs24HourBreakCheckpointTime = needs24HourBreakCheckpointTime;
	}

	/**
	 * Declared among the methods rather than with the other fields. It is still printed by
	 * toString next to needs24HourBreak.
	 */
	private long needs24HourBreakCheckpointTime;
	
	public long getDutyTimeSince24HourBreakCheckpointTime() {
		return dutyTimeSince24HourBreakCheckpointTime;
	}

	public void setDutyTimeSince24HourBreakCheckpointTime(long dutyTimeSince24HourBreakCheckpointTime) {
		this.dutyTimeSince24HourBreakCheckpointTime = dutyTimeSince24HourBreakCheckpointTime;
	}

	/**
	 * Declared after its accessors and defaults to 0. toString prints it after
	 * dutyTimeSince24HourBreakLimit.
	 */
	private long dutyTimeSince24HourBreakCheckpointTime;

	/**
	 * This workshift duty set is separate from the workshift window set. The minute getters read
	 * only the window fields, so these values reach callers only through these accessors and
	 * toString.
	 */
	public long getWorkshiftDutyUsedMillis() {
		return workshiftDutyUsedMillis;
	}

	public void setWorkshiftDutyUsedMillis(long workshiftDutyUsedMillis) {
		this.workshiftDutyUsedMillis = workshiftDutyUsedMillis;
	}

	public long getWorkshiftDutyLimitMillis() {
		return workshiftDutyLimitMillis;
	}

	public void setWorkshiftDutyLimitMillis(long workshiftDutyLimitMillis) {
		this.workshiftDutyLimitMillis = workshiftDutyLimitMillis;
	}

	public long getWorkshiftDutyRemainingMillis() {
		return workshiftDutyRemainingMillis;
	}

	public void setWorkshiftDutyRemainingMillis(long workshiftDutyRemainingMillis) {
		this.workshiftDutyRemainingMillis = workshiftDutyRemainingMillis;
	}

	public long getDayCheckpointTime() {
		return dayCheckpointTime;
	}

	/**
	 * Builds the string by concatenation in a fixed field order. totalSplitBreakRequirement is
	 * printed as its raw field, so it shows 0 even when getTotalSplitBreakRequirement would return
	 * the daily reset limit instead.
	 */
	@Override
	public String toString() {
		return "RegulationTimingsEvent{" +
				"workshiftCheckpointTime=" + workshiftCheckpointTime +
				", dayCheckpointTime=" + dayCheckpointTime +
				", dailyDrivingUsedMillis=" + dailyDrivingUsedMillis +
				", dailyDrivingLimitMillis=" + dailyDrivingLimitMillis +
				", dailyDrivingRemainingMillis=" + dailyDrivingRemainingMillis +
				", isDrivingTimeExtended=" + isDrivingTimeExtended +
				", workshiftWindowUsedMillis=" + workshiftWindowUsedMillis +
				", workshiftWindowLimitMillis=" + workshiftWindowLimitMillis +
				", workshiftWindowRemainingMillis=" + workshiftWindowRemainingMillis +
				", workshiftDutyUsedMillis=" + workshiftDutyUsedMillis +
				", workshiftDutyLimitMillis=" + workshiftDutyLimitMillis +
				", workshiftDutyRemainingMillis=" + workshiftDutyRemainingMillis +
				", dailyOnDutyUsedMillis=" + dailyOnDutyUsedMillis +
				", dailyOnDutyLimitMillis=" + dailyOnDutyLimitMillis +
				", dailyOnDutyRemainingMillis=" + dailyOnDutyRemainingMillis +
				", dayOffDutyCompulsoryTimeLimit=" + dayOffDutyCompulsoryTimeLimit +
				", dayOffDutyCompulsoryTimeUsed=" + dayOffDutyCompulsoryTimeUsed +
				", dayOffDutyCompulsoryTimeRemaining=" + dayOffDutyCompulsoryTimeRemaining +
				", twoDayOffDutyTimeUsed=" + twoDayOffDutyTimeUsed +
				", twoDayOffDutyTimeLimit=" + twoDayOffDutyTimeLimit +
				", twoDayOffDutyTimeRemaining=" + twoDayOffDutyTimeRemaining +
				", dayOffDutyNonCompulsoryTimeLimit=" + dayOffDutyNonCompulsoryTimeLimit +
				", dayOffDutyNonCompulsoryTimeUsed=" + dayOffDutyNonCompulsoryTimeUsed +
				", dayOffDutyNonCompulsoryTimeRemaining=" + dayOffDutyNonCompulsoryTimeRemaining +
				", weeklyOnDutyUsedMillis=" + weeklyOnDutyUsedMillis +
				", weeklyOnDutyLimitMillis=" + weeklyOnDutyLimitMillis +
				", weeklyOnDutyRemainingMillis=" + weeklyOnDutyRemainingMillis +
				", needs24HourBreak=" + needs24HourBreak +
				", needs24HourBreakCheckpointTime=" + needs24HourBreakCheckpointTime +
				", dutyTimeSince24HourBreak=" + dutyTimeSince24HourBreak +
				", offDutyTime23Days=" + offDutyTime23Days +
				", dutyTimeSince24HourBreakLimit=" + dutyTimeSince24HourBreakLimit +
				", dutyTimeSince24HourBreakCheckpointTime=" + dutyTimeSince24HourBreakCheckpointTime +
				", showWeeklyOnDutyDial=" + showWeeklyOnDutyDial +
				", weeklyOffDutyUsedMillis=" + weeklyOffDutyUsedMillis +
				", weeklyOffDutyLimitMillis=" + weeklyOffDutyLimitMillis +
				", weeklyOffDutyRemainingMillis=" + weeklyOffDutyRemainingMillis +
				", allowWeeklyReset=" + allowWeeklyReset +
				", weeklyDutyCheckpointTime=" + weeklyDutyCheckpointTime +
				", cycleResetStatus=" + cycleResetStatus +
				", mandatoryRuleBreakTakenMillis=" + mandatoryRuleBreakTakenMillis +
				", mandatoryRuleDutyMillis=" + mandatoryRuleDutyMillis +
				", mandatoryRuleDutyLimit=" + mandatoryRuleDutyLimit +
				", mandatoryRuleBreakRequirement=" + mandatoryRuleBreakRequirement +
				", mandatoryBreakCheckpointTime=" + mandatoryBreakCheckpointTime +
				", dailyResetOffDutyLimitMillis=" + dailyResetOffDutyLimitMillis +
				", dailyResetSleeperBerthLimitMillis=" + dailyResetSleeperBerthLimitMillis +
				", totalSplitBreakRequirement=" + totalSplitBreakRequirement +
				", dailyResetTimeLimitMillis=" + dailyResetTimeLimitMillis +
				", lastRestType=" + lastRestType +
				", lastRestTimeMillis=" + lastRestTimeMillis +
				", lastSleeperTimeMillis=" + lastSleeperTimeMillis +
				", timeInFirstSleeperSplit=" + timeInFirstSleeperSplit +
				", hasMandatoryRule=" + hasMandatoryRule +
				", warningThreshold=" + warningThreshold +
				", minimumBreakTime=" + minimumBreakTime +
				", coDriverEvent=" + coDriverEvent +
				", ruleCountry=" + ruleCountry +
				'}';
	}

	/**
	 * The argument is named processingDate but is stored as dayCheckpointTime, which
	 * getDayCheckpointTime returns unchanged.
	 */
	public void setDayCheckpointTime(long processingDate) {
		this.dayCheckpointTime = processingDate;
	}

	// Falls back to the daily reset limit when no split requirement was set
	public long getTotalSplitBreakRequirement() {
		// The check is > 0, so negative values fall back too. The fallback reads
		// dailyResetTimeLimitMillis when called, so setter order does not matter. For example,
		// with the split requirement unset (0) and a daily limit of 36,000,000 it returns
		// 36,000,000, and with 28,800,000 set it returns 28,800,000.
		return totalSplitBreakRequirement > 0 ? totalSplitBreakRequirement : dailyResetTimeLimitMillis;
	}

	/**
	 * Stores the raw value, including zero or negatives. The getter above, not this setter,
	 * decides whether the fallback applies.
	 */
	public void setTotalSplitBreakRequirement(long totalSplitBreakRequirement) {
		this.totalSplitBreakRequirement = totalSplitBreakRequirement;
	}
}
