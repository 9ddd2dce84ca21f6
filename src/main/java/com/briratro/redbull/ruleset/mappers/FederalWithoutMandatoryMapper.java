/*
 * Builds the federal regulation without the 30-minute break. Rule choices and limits match
 * FederalMapper, except that both mandatory-break selectors are NONE and the mandatory on-duty
 * limit and break time are zero. A RuleSetInitialiser of these choices is attached to a new
 * RegulationInitialiser, which is returned with two weekly parameter sets.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class FederalWithoutMandatoryMapper
{
	/**
	 * ruleCycle is stored without checks.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{
		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT);
		// Driving uses EXTENSION so that the 2 h extension below is applied.
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		// NONE for both the break rule and its checkpoint finder is what separates this mapper's
		// rule choices from FederalMapper's.
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("National (no 30 minute requirement)");

		regulationInit.setDailyDutyWindowLimit(50400000L); // 14 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		regulationInit.setDrivingLimit(39600000L); // 11 hours

		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);

		// These stay zero because the break rule types above are NONE. Bringing a break back means
		// changing both the selectors and these values, as FederalMapper sets them.
		regulationInit.setMandatoryOnDutyLimit(0L); // 0 hours
		regulationInit.setMandatoryBreakTime(0L);
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		
		regulationInit.setDailyResetTime(36000000L); // 10 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		// The weekly figures are the same as the federal setup: a 34 h value with 60 h for 7 days
		// and 70 h for 8 days.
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
