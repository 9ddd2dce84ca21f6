/*
 * Carries the new rule set as an int, and setItem overwrites that value in place.
 */
package com.briratro.redbull.eventbus;

public class RuleSetChangedEvent {

  private int ruleSet;

  public RuleSetChangedEvent(int ruleSet) {
    this.ruleSet = ruleSet;
  }

  public int getRuleSet() {
    return ruleSet;
  }
  
  public void setItem(int ruleSet) {
    this.ruleSet = ruleSet;
  }

}
