/*
 * Chooses a break time calculator by rule type: only STANDARD gets a new
 * SimpleMandatoryBreakTimeCalculator; any other type, or null, returns null, which callers must
 * handle.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.ruleset.RuleTypes;

public class MandatoryBreakTimeCalculatorFactory {
    
    public MandatoryBreakTimeCalculator createMandatoryBreakTimeCalculator(RuleTypes.MandatoryBreakRuleType mandatoryBreakRuleType) {
        
        MandatoryBreakTimeCalculator mandatoryBreakTimeCalculator = null;
        
        if (mandatoryBreakRuleType == RuleTypes.MandatoryBreakRuleType.STANDARD) {
            mandatoryBreakTimeCalculator = new SimpleMandatoryBreakTimeCalculator();
        }
        
        return mandatoryBreakTimeCalculator;
    }

}
