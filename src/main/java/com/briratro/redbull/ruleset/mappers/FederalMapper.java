/*
 * Builds the federal regulation, titled "National", as a RegulationInitialiser that holds a
 * RuleSetInitialiser of rule-type choices plus numeric limits in milliseconds. Unlike the
 * passenger and California mappers, it turns on the STANDARD mandatory break rule and checkpoint
 * finder and gives them values. It also supplies two weekly parameter sets rather than one, and
 * builds a new object on each call.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class FederalMapper
{
	/**
	 * ruleCycle passes through unchanged; nothing here decides which of the two weekly entries
	 * applies.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{

		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.STANDARD);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.STANDARD);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("National");

		regulationInit.setDailyDutyWindowLimit(50400000L); // 14 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		regulationInit.setDrivingLimit(39600000L); // 11 hours

		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);

		// These two values feed the STANDARD mandatory-break rules chosen above: 8 h is 28,800,000
		// ms and 30 min is 1,800,000 ms.
		regulationInit.setMandatoryOnDutyLimit(28800000L); // 8 hours
		regulationInit.setMandatoryBreakTime(1800000L); // 30 minutes
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		
		regulationInit.setDailyResetTime(36000000L); // 10 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);
		

		// Entries are added 7-day first, then 8-day. Both use a 34 h figure, and 60 h and 70 h are
		// 216,000,000 and 252,000,000 ms.
		List<WeeklyParams> wps = new ArrayList<>();
		wps.add(new WeeklyParams("7 Days", 122400000L, //34hrs
				216000000L, //60 hrs
				7,
				7));
		
		wps.add(new WeeklyParams("8 Days", 122400000L, //34hrs
				252000000L, //70 hrs
				8,
				8));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
