/*
 * Wraps the HosData from an arrived HOS package for event bus subscribers.
 */
package com.briratro.redbull.eventbus;

import com.briratro.redbull.status.HosData;

public class HOSPackageArrivedEvent {

  private HosData hosData;

  public HOSPackageArrivedEvent(HosData hosData) {
    this.hosData = hosData;
  }

  public HosData getHosData() {
    return hosData;
  }
}
