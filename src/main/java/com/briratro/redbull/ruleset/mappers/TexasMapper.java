/*
 * Builds the "Texas Intrastate" regulation with a single 7-day weekly set of 34 h and 70 h.
 * Driving uses the WORKSHIFT rule type with a zero extension, the daily reset is EIGHT_HOUR_SPLIT
 * at 8 hours, and mandatory breaks are off. As in the other mappers, the rule choices go into a
 * RuleSetInitialiser, which is attached to a new RegulationInitialiser.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class TexasMapper
{
	/**
	 * ruleCycle is copied into the result unchanged.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{
		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT);
		// This is the only mapper shown whose driving rule type is not EXTENSION, and the
		// extension time below is 0 to match.
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.WORKSHIFT);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("Texas Intrastate");

		regulationInit.setDailyDutyWindowLimit(54000000L); // 15 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		// 43,200,000 ms is 12 × 3,600,000.
		regulationInit.setDrivingLimit(43200000L); // 12 hours

		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);

		regulationInit.setMandatoryOnDutyLimit(0L); // 0 hours
		regulationInit.setMandatoryBreakTime(0L);
		
		regulationInit.setDrivingExtensionTime(0L);
		
		regulationInit.setDailyResetTime(28800000L); // 8 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		List<WeeklyParams> wps = new ArrayList<>();
		// Here 70 h (252,000,000 ms) is paired with the 7-day label, whereas the federal mappers
		// pair 70 h with 8 days.
		wps.add(new WeeklyParams("7 Days", 122400000L, //34hrs
				252000000L, //70 hrs
				7,
				7));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
