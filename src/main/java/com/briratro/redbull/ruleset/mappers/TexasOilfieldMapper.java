/*
 * Builds one workshift-based US regulation configuration, with every duration in milliseconds.
 * First a RuleSetInitialiser picks the rule implementation for each category. Then a
 * RegulationInitialiser takes that choice along with the title, the numeric limits, the caller's
 * cycle and a single weekly option. Each call creates new objects.
 */
package com.briratro.redbull.ruleset.mappers;

import com.briratro.redbull.ruleset.RegulationInitialiser;
import com.briratro.redbull.ruleset.RuleSetInitialiser;
import com.briratro.redbull.ruleset.RuleTypes;
import com.briratro.redbull.ruleset.weeklyDuty.WeeklyParams;

import java.util.ArrayList;
import java.util.List;

public class TexasOilfieldMapper {
    /**
     * ruleCycle is stored as it stands, with no range check, and nothing here reads it back.
     */
    public static RegulationInitialiser generateRulesetInitialiser(int ruleCycle){
        // Add ruletype info
        RuleSetInitialiser ruleSetInitialiser = new RuleSetInitialiser();

        // This waiting-time duty type goes with the zero daily duty limit set further down.
        ruleSetInitialiser.setDailyDutyRuleType(RuleTypes.DailyDutyRuleType.WORKSHIFT_WAITING_TIME);

        ruleSetInitialiser.setDrivingRuleType(RuleTypes.DrivingRuleType.WORKSHIFT);

        // The off-duty and break types below are NONE, in line with the zeroed durations set for
        // them later. Changing one of these types alone would leave that rule with a zero
        // duration.
        ruleSetInitialiser.setDailyOffDutyRuleType(RuleTypes.DailyOffDutyRuleType.NONE);

        ruleSetInitialiser.setMandatoryBreakRuleType(RuleTypes.MandatoryBreakRuleType.NONE);

        ruleSetInitialiser.setMandatoryBreakCheckpointFinderType(RuleTypes.MandatoryBreakCheckpointFinderType.NONE);

        // The eight-hour split reset goes with the 8 h reset time set below, which is 8 ×
        // 3,600,000 = 28,800,000 ms.
        ruleSetInitialiser.setDailyResetRuleType(RuleTypes.DailyResetRuleType.EIGHT_HOUR_SPLIT);

        ruleSetInitialiser.setWeeklyOnDutyRuleType(RuleTypes.WeeklyOnDutyRuleType.STANDARD);

        ruleSetInitialiser.setWeeklyOffDutyCalculatorRuleType(RuleTypes.WeeklyOffDutyRuleType.STANDARD);

        ruleSetInitialiser.setRuleCountry(RuleTypes.RuleCountry.USA);



        // Add ruleset info
        RegulationInitialiser regulationInitialiser = new RegulationInitialiser();
        regulationInitialiser.setRuleSetInitialiser(ruleSetInitialiser);
        regulationInitialiser.setTitle("Texas Oilfield");
        // 15 hrs
        regulationInitialiser.setDailyDutyWindowLimit(15L * 60L * 60L * 1000L);
        // no daily duty limit (only has wait time limit)
        regulationInitialiser.setDailyDutyLimit(0L);
        // 12 hrs
        regulationInitialiser.setDrivingLimit(12L * 60L * 60L * 1000L);
        // no daily off duty compulsory
        regulationInitialiser.setDailyOffDutyCompulsory(0L);
        // no daily off duty non-compulsory
        regulationInitialiser.setDailyOffDutyNonCompulsory(0L);
        // no mandatory on duty
        regulationInitialiser.setMandatoryOnDutyLimit(0L);
        // no mandatory break
        regulationInitialiser.setMandatoryBreakTime(0L);
        // no driving extension
        regulationInitialiser.setDrivingExtensionTime(0L);
        // 8 hrs
        regulationInitialiser.setDailyResetTime(8L * 60L * 60L * 1000L);
        // 30m warning threshold
        final long warningThreshold = 30 * 60 * 1000;
        // The constant is worked out in int arithmetic: 30 × 60 × 1000 = 1,800,000. That is well
        // inside int range, and the value is widened to long on assignment.
        regulationInitialiser.setWarningThreshold(warningThreshold);
        // no mandatory break
        regulationInitialiser.setMinimumBreakTime(0L);
        regulationInitialiser.setRuleCycle(ruleCycle);

        List<WeeklyParams> weeklyParams = new ArrayList<WeeklyParams>();
        // This is the only weekly option. Its duration arguments become 86,400,000 ms (24 h) and
        // 252,000,000 ms (70 h), and the trailing 7 and 8 are passed unchanged.
        weeklyParams.add(new WeeklyParams("7 Days", 24L * 60L * 60L * 1000L, 70L * 60L * 60L * 1000L, 7, 8));
        regulationInitialiser.setWeeklyParams(weeklyParams);

        return regulationInitialiser;
    }
}
