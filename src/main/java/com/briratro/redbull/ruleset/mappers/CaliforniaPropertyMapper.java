/*
 * Builds the California Property regulation. A RuleSetInitialiser selects the rule implementation
 * for each area and is attached to a RegulationInitialiser, which also carries the limits in
 * milliseconds and one weekly parameter set. Each call returns a new object. The rule-type choices
 * match the California passenger setup, while the window, driving and reset durations are longer.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class CaliforniaPropertyMapper
{
	/**
	 * ruleCycle is copied straight into the result without validation.
	 */
	public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle)
	{
		RuleSetInitialiser rulesetInit = new RuleSetInitialiser();

		rulesetInit.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT);
		rulesetInit.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);
		rulesetInit.setDrivingRuleType(RuleTypes.DrivingRuleType.EXTENSION);
		rulesetInit.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);
		rulesetInit.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);
		rulesetInit.setDailyResetRuleType(RuleTypes.DailyResetRuleType.TEN_HOUR_SPLIT);
		rulesetInit.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);
		rulesetInit.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);
		rulesetInit.setRuleCountry(RuleTypes.RuleCountry.USA);

		RegulationInitialiser regulationInit = new RegulationInitialiser();
        regulationInit.setRuleSetInitialiser(rulesetInit);
        regulationInit.setTitle("California Property");
        
		regulationInit.setDailyDutyWindowLimit(57600000L); // 16 hours
		regulationInit.setDailyDutyLimit(0L); // 0 hours
		// The daily off-duty amounts are zero, in line with DailyOffDutyRuleType.NONE above.
		regulationInit.setDailyOffDutyCompulsory(0L);
		regulationInit.setDailyOffDutyNonCompulsory(0L);
		regulationInit.setDrivingLimit(43200000L); // 12 hours

		regulationInit.setMandatoryOnDutyLimit(0L); // 0 hours
		regulationInit.setMandatoryBreakTime(0L);
		
		regulationInit.setDrivingExtensionTime(7200000L); // 2 hours
		// 36,000,000 ms is 10 × 3,600,000, paired with the TEN_HOUR_SPLIT reset type selected
		// above.
		regulationInit.setDailyResetTime(36000000L); // 10 hours

		regulationInit.setWarningThreshold(1800000L); //30 mins
		regulationInit.setMinimumBreakTime(0L);
		regulationInit.setRuleCycle(ruleCycle);

		List<WeeklyParams> wps = new ArrayList<>();
		// The weekly figures equal the California passenger ones: 34 h and 80 h in milliseconds,
		// with both integers 8, as in the label.
		wps.add(new WeeklyParams("8 Days", 122400000L, //34hrs
				288000000L, //80 hrs
				8,
				8));
		
		regulationInit.setWeeklyParams(wps);

		return regulationInit;
	}
}
