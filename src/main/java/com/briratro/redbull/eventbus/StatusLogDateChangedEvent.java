/*
 * Carries the new status log date; the same Date object is stored and returned.
 */
package com.briratro.redbull.eventbus;

import java.util.Date;

public class StatusLogDateChangedEvent {
  private Date newDate;

  public StatusLogDateChangedEvent(Date newDate) {
    this.newDate = newDate;
  }

  public Date getNewDate() {
    return newDate;
  }
}
