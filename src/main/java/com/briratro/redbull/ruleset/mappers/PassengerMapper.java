/*
 * Builds the "Passenger" regulation, whose rule choices differ most from the others shown. The
 * daily duty rule is WORK_SHIFT_PAUSE_OD_SB, the daily reset is EIGHT_HOUR_SPLIT, and both weekly
 * rule types are NO_RESET. Limits are in milliseconds, mandatory breaks are off, and two weekly
 * parameter sets are attached to the RegulationInitialiser, which is returned new on each call.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class PassengerMapper
{
	/**
	 * ruleCycle is forwarded unchanged.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{

		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORK_SHIFT_PAUSE_OD_SB);
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT);
		// Both weekly selectors are NO_RESET, and the weekly entries below carry 0 in the position
		// where the other mappers put 34 or 24 hours.
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.NO_RESET);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.NO_RESET);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("Passenger");

		regulationInit.setDailyDutyWindowLimit(54000000L); // 15 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		regulationInit.setDrivingLimit(36000000L); // 10 hours

		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);

		regulationInit.setMandatoryOnDutyLimit(0L); // 0 hours
		regulationInit.setMandatoryBreakTime(0L);
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		
		// 28,800,000 ms is 8 × 3,600,000, matching the EIGHT_HOUR_SPLIT reset type chosen above.
		regulationInit.setDailyResetTime(28800000L); // 8 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		List<WeeklyParams> wps = new ArrayList<>();
		// The second argument is 0 in both entries. The on-duty totals are 60 h for 7 days and 70
		// h for 8 days, the same as the federal setup.
		wps.add(new WeeklyParams("7 Days",
                                 0L,
                                 216000000L, //60 hrs
                                 7,
                                 7));
		
		wps.add(new WeeklyParams("8 Days",
                                 0L,
                                 252000000L, //70 hrs
                                 8,
                                 8));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
