/*
 * Carries an array of driver ids, stored and returned as the same array without copying.
 */
package com.briratro.redbull.eventbus;

public class HourlyStatusEvent {

  private int[] driverIds;

  public HourlyStatusEvent(int[] driverIds) {
    this.driverIds = driverIds;
  }

  public int[] getDriverIds() {
    return driverIds;
  }
}
