/*
 * Builds the "Oilfield" regulation: the federal setup with the daily duty rule switched to
 * WORKSHIFT_WAITING_TIME and a 24-hour instead of 34-hour figure in both weekly entries. The
 * RuleSetInitialiser of rule choices is attached to a RegulationInitialiser that carries the
 * millisecond limits, and a new one is returned on each call.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class FederalOilfieldMapper
{
	/**
	 * ruleCycle is forwarded as is, without checks.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{
		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		// This selector is the only rule-type choice that differs from FederalMapper; the other
		// eight match it.
		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT_WAITING_TIME);
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.STANDARD);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.STANDARD);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
        rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
        rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("Oilfield");

		regulationInit.setDailyDutyWindowLimit(50400000L); // 14 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		regulationInit.setDrivingLimit(39600000L); // 11 hours

		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);

		// These non-zero values back the STANDARD mandatory-break rule and checkpoint finder
		// selected above.
		regulationInit.setMandatoryOnDutyLimit(28800000L); // 8 hours
		regulationInit.setMandatoryBreakTime(1800000L); // 30 minutes
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		regulationInit.setDailyResetTime(36000000L); // 10 hours
		
		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		List<WeeklyParams> wps = new ArrayList<>();
		// 86,400,000 ms is 24 × 3,600,000. The on-duty totals stay at 60 h and 70 h, as in the
		// federal setup.
		wps.add(new WeeklyParams("7 Days", 86400000L, //24hrs
				216000000L, //60 hrs
				7,
				7));
		
		wps.add(new WeeklyParams("8 Days", 86400000L, //24hrs
				252000000L, //70 hrs
				8,
				8));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
