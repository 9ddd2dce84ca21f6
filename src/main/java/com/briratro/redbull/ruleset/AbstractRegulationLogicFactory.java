/*
 * Single-method factory that builds a RuleSet from a RuleSetInitialiser.
 */
package com.briratro.redbull.ruleset;

public interface AbstractRegulationLogicFactory {
    RuleSet createRuleSet(RuleSetInitialiser initialiser);
}
