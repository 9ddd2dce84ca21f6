/*
 * Carries the changed remark text to event bus subscribers.
 */
package com.briratro.redbull.eventbus;

public class RemarkChangedEvent {

  private String changedRemark;
	public RemarkChangedEvent(String remark) {
	  changedRemark = remark;
	}
  public String getChangedRemark() {
    return changedRemark;
  }
  
}
