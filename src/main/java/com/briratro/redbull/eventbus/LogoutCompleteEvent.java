/*
 * Reports a finished logout to subscribers. It records the driver, whether that driver is a
 * co-driver, and whether the logout was forced or needs an app upgrade. The driver id and
 * co-driver flag can be changed after construction, but the other two flags cannot.
 */
package com.briratro.redbull.eventbus;

public class LogoutCompleteEvent {
  private boolean isCoDriver;
  private boolean forcedLogout;
  private boolean upgradeRequired;
  private int driverId;

  /**
   * Argument order differs from field order: driverId comes second, between the co-driver flag and
   * the forced flag.
   */
  public LogoutCompleteEvent(boolean isCoDriver, int driverId, boolean forcedLogout, boolean upgradeRequired) {
    this.isCoDriver = isCoDriver;
    this.forcedLogout = forcedLogout;
    this.driverId = driverId;
    this.upgradeRequired = upgradeRequired;
  }

  public boolean isUpgradeRequired() {
    return upgradeRequired;
  }

  public boolean isForcedLogout() {
    return forcedLogout;
  }

  public int getDriverId() {
    return driverId;
  }

  public void setDriverId(int driverId) {
    this.driverId = driverId;
  }

  public boolean isCoDriver() {
    return isCoDriver;
  }

  public void setIsCoDriver(boolean isCoDriver) {
    this.isCoDriver = isCoDriver;
  }

  @Override
  public String toString() {
    // The printed form leaves out isCoDriver.
    return "LogoutCompleteEvent [driverId = " + driverId + " forcedLogout = " + forcedLogout + " upgradeRequired = " + upgradeRequired + "]";
  }
}
