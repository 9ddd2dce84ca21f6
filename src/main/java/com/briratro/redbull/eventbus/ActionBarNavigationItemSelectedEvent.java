/*
 * Carries the position of the selected action-bar navigation item to event bus subscribers.
 */
package com.briratro.redbull.eventbus;

public class ActionBarNavigationItemSelectedEvent {

  private int itemPosition;

  public ActionBarNavigationItemSelectedEvent(int itemPosition) {
    this.itemPosition = itemPosition;
  }

  public int getItemPosition() {
    return itemPosition;
  }
}
