/*
 * Adds the text entered in the dialog to the alert dialog button event. The two factory methods
 * pair a positive tap with the entered text and a negative tap with an empty string.
 */
package com.briratro.redbull.eventbus;

public class EditTextDialogFragmentButtonTappedEvent extends AlertDialogFragmentButtonTappedEvent {

  private String text;

  public EditTextDialogFragmentButtonTappedEvent(int alertDialogId, boolean positiveButtonTapped) {
    super(alertDialogId, positiveButtonTapped);
  }

  public static EditTextDialogFragmentButtonTappedEvent createPositiveButtonTapped(int alertDialogId, String text) {
    EditTextDialogFragmentButtonTappedEvent event = new EditTextDialogFragmentButtonTappedEvent(alertDialogId, true);
    event.setText(text);
    return event;
  }

  public static EditTextDialogFragmentButtonTappedEvent createFalseButtonTapped(int alertDialogId) {
    EditTextDialogFragmentButtonTappedEvent event = new EditTextDialogFragmentButtonTappedEvent(alertDialogId, false);
    // Negative taps get an empty string rather than null, so subscribers can read getText without
    // a null check.
    event.setText("");
    return event;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
