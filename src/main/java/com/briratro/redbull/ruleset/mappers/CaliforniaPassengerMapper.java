/*
 * Builds the California Passenger regulation as a RegulationInitialiser. A RuleSetInitialiser
 * picks the rule implementation for each area, and the RegulationInitialiser carries that choice
 * along with the numeric limits, all durations in milliseconds. The single static method fills
 * both objects, attaches one weekly parameter set, and returns a new object on each call.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class CaliforniaPassengerMapper
{
	/**
	 * ruleCycle is stored unchanged; nothing here checks its range or compares it with the single
	 * weekly entry.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{
		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		// Both mandatory-break selectors are NONE, which matches the zero on-duty limit and zero
		// break time set further down.
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);
        
		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("California Passenger");

		regulationInit.setDailyDutyWindowLimit(54000000L); // 15 hours
		// Every numeric field gets an explicit value, zero where nothing applies to this
		// regulation, so none is left at whatever default RegulationInitialiser holds.
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		regulationInit.setDrivingLimit(36000000L); // 10 hours

		regulationInit.setDailyOffDutyCompulsory(0L); // 0 hours
		regulationInit.setDailyOffDutyNonCompulsory(0L); // 0 hours

		regulationInit.setMandatoryOnDutyLimit(0L); // 0 hours
		regulationInit.setMandatoryBreakTime(0L);
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		regulationInit.setDailyResetTime(28800000L); // 8 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		List<WeeklyParams> wps = new ArrayList<>();
		// Hours convert at 3,600,000 ms each, so 34 h is 122,400,000 and 80 h is 288,000,000; the
		// two trailing 8s match the "8 Days" label.
		wps.add(new WeeklyParams("8 Days", 122400000L, //34hrs
				288000000L, //80 hrs
				8,
				8));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
