/*
 * Maps a checkpoint finder type to an implementation: STANDARD yields a new
 * SimpleMandatoryBreakCheckpointFinder, while any other value, null included, yields null, so
 * callers must check the result.
 */
package com.briratro.redbull.ruleset.mandatoryBreak;

import com.briratro.redbull.ruleset.RuleTypes;

public class MandatoryBreakCheckpointFinderFactory {
    
    public MandatoryBreakCheckpointFinder createMandatoryBreakCheckpointFinder(RuleTypes.MandatoryBreakCheckpointFinderType mandatoryBreakCheckpointFinderType) {
    	return mandatoryBreakCheckpointFinderType == RuleTypes.MandatoryBreakCheckpointFinderType.STANDARD ? new SimpleMandatoryBreakCheckpointFinder() : null;
    }

}
