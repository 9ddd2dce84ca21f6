/*
 * Tells subscribers which alert dialog, by id, had a button tapped and whether that button was the
 * positive one. It can also carry an optional int payload.
 */
package com.briratro.redbull.eventbus;

public class AlertDialogFragmentButtonTappedEvent {

  private int alertDialogId;
  private boolean positiveButtonTapped;
  /**
   * The constructor does not set this, so it reads 0 until setAlertDialogData is called.
   */
  private int alertDialogData;

  public AlertDialogFragmentButtonTappedEvent(int alertDialogId, boolean positiveButtonTapped) {
    this.alertDialogId = alertDialogId;
    this.positiveButtonTapped = positiveButtonTapped;
  }

  public boolean isPositiveButtonTapped() {
    return positiveButtonTapped;
  }

  public int getAlertDialogId() {
    return alertDialogId;
  }

  public int getAlertDialogData() {
    return alertDialogData;
  }

  public void setAlertDialogData(int alertDialogData) {
    this.alertDialogData = alertDialogData;
  }
}
