/*
 * Groups the eight components of one ruleset: calculators and finders for workshift duty, driving,
 * mandatory break time and checkpoints, daily checkpoints, weekly on-duty and off-duty, and daily
 * off-duty. It is a plain holder with one getter and setter per component and no constructor. Each
 * component therefore stays null until its setter is called, so callers must fill or check every
 * slot before they use it.
 */
package com.briratro.redbull.ruleset;

import com.briratro.redbull.ruleset.dailyDriving.DrivingTimeCalculator;
import com.briratro.redbull.ruleset.dailyDuty.DailyCheckpointFinder;
import com.briratro.redbull.ruleset.dailyDuty.WorkshiftDutyTimeCalculator;
import com.briratro.redbull.ruleset.dailyOffDuty.DayOffDutyTimeCalculator;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakCheckpointFinder;
import com.briratro.redbull.ruleset.mandatoryBreak.MandatoryBreakTimeCalculator;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOffDutyTimeCalculator;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyOnDutyTimeCalculator;

public class RuleSet {
	
	/**
	 * Written by setWorkshiftDutyTimeCalculator, whose parameter is named onDutyTimeCalculator;
	 * both names refer to this one field.
	 */
	private WorkshiftDutyTimeCalculator workshiftDutyTimeCalculator;
	private DrivingTimeCalculator drivingTimeCalculator;
	/**
	 * Read by getMandatoryBreakTimeCalculator but written by setMandatoryBreakCalculator; the two
	 * accessor names differ, so search by the field name to find both.
	 */
	private MandatoryBreakTimeCalculator mandatoryBreakCalculator;
	private MandatoryBreakCheckpointFinder mandatoryBreakCheckpointFinder;
	private DailyCheckpointFinder dailyCheckpointFinder;
	private WeeklyOnDutyTimeCalculator weeklyOnDutyTimeCalculator;
	private WeeklyOffDutyTimeCalculator weeklyOffDutyTimeCalculator;
	private DayOffDutyTimeCalculator dayOffDutyTimeCalculator;

	public WorkshiftDutyTimeCalculator getWorkshiftDutyTimeCalculator() {
		return workshiftDutyTimeCalculator;
	}

	public void setWorkshiftDutyTimeCalculator(
			WorkshiftDutyTimeCalculator onDutyTimeCalculator) {
		this.workshiftDutyTimeCalculator = onDutyTimeCalculator;
	}

	public DrivingTimeCalculator getDrivingTimeCalculator() {
		return drivingTimeCalculator;
	}

	public void setDrivingTimeCalculator(
			DrivingTimeCalculator drivingTimeCalculator) {
		this.drivingTimeCalculator = drivingTimeCalculator;
	}

	public MandatoryBreakTimeCalculator getMandatoryBreakTimeCalculator() {
		return mandatoryBreakCalculator;
	}

	public void setMandatoryBreakCalculator(
			MandatoryBreakTimeCalculator mandatoryBreakCalculator) {
		this.mandatoryBreakCalculator = mandatoryBreakCalculator;
	}

	public MandatoryBreakCheckpointFinder getMandatoryBreakCheckpointFinder() {
		return mandatoryBreakCheckpointFinder;
	}

	/**
	 * Setters store the reference as given with no null check, so passing null clears the slot and
	 * the matching getter then returns null.
	 */
	public void setMandatoryBreakCheckpointFinder(MandatoryBreakCheckpointFinder mandatoryBreakCheckpointFinder) {
		this.mandatoryBreakCheckpointFinder = mandatoryBreakCheckpointFinder;
	}

	public DailyCheckpointFinder getDailyCheckpointFinder() {
		return dailyCheckpointFinder;
	}

	public void setDailyCheckpointFinder(DailyCheckpointFinder dailyCheckpointFinder) {
		this.dailyCheckpointFinder = dailyCheckpointFinder;
	}

	public WeeklyOnDutyTimeCalculator getWeeklyOnDutyTimeCalculator() {
		return weeklyOnDutyTimeCalculator;
	}

	public void setWeeklyOnDutyTimeCalculator(WeeklyOnDutyTimeCalculator weeklyOnDutyTimeCalculator) {
		this.weeklyOnDutyTimeCalculator = weeklyOnDutyTimeCalculator;
	}

	public WeeklyOffDutyTimeCalculator getWeeklyOffDutyTimeCalculator() {
		return weeklyOffDutyTimeCalculator;
	}

	public void setWeeklyOffDutyTimeCalculator(WeeklyOffDutyTimeCalculator weeklyOffDutyTimeCalculator) {
		this.weeklyOffDutyTimeCalculator = weeklyOffDutyTimeCalculator;
	}

	public DayOffDutyTimeCalculator getDayOffDutyTimeCalculator() {
		return dayOffDutyTimeCalculator;
	}

	public void setDayOffDutyTimeCalculator(DayOffDutyTimeCalculator dayOffDutyTimeCalculator) {
		this.dayOffDutyTimeCalculator = dayOffDutyTimeCalculator;
	}
}
