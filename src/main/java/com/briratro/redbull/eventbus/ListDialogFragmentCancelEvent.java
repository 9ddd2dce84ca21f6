/*
 * Event with no fields; its type alone signals that a list dialog was cancelled.
 */
package com.briratro.redbull.eventbus;

public class ListDialogFragmentCancelEvent {
	public ListDialogFragmentCancelEvent() {}
}
