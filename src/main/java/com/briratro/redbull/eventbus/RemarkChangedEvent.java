package com.briratro.redbull.eventbus;

/**
 * Event carrying the new text of a changed remark.
 */
public class RemarkChangedEvent {

  private String changedRemark;
	public RemarkChangedEvent(String tempString) {
	  changedRemark = tempString;
	}
  public String getChangedRemark() {
    return changedRemark;
  }
  
}
