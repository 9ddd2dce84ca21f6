/*
 * Reports which of three buttons was clicked in the dialog identified by dialogId.
 */
package com.briratro.redbull.eventbus;

public class ThreeButtonAlertDialogButtonClickedEvent {

  private int dialogId;
  private ThreeButtonClickedType buttonClicked;

  public ThreeButtonAlertDialogButtonClickedEvent(int dialogId, ThreeButtonClickedType buttonClicked) {
    this.buttonClicked = buttonClicked;
    this.dialogId = dialogId;
  }

  public int getDialogId() {
    return dialogId;
  }

  /**
   * A NEUTRAL click makes both this method and negativeButtonClicked return false, so a neutral
   * click shows only as neither being true.
   */
  public boolean positiveButtonClicked() {
    return buttonClicked == ThreeButtonClickedType.POSITIVE;
  }

  public boolean negativeButtonClicked() {
    return buttonClicked == ThreeButtonClickedType.NEGATIVE;
  }

  public enum ThreeButtonClickedType {
    POSITIVE, NEGATIVE, NEUTRAL
  }
}
