/*
 * Carries the index of the item clicked in a list dialog to event bus subscribers.
 */
package com.briratro.redbull.eventbus;

public class DialogFragmentItemClickedEvent {
	private int clickedIndex;
	public DialogFragmentItemClickedEvent(int clickedIndex) {
		this.clickedIndex = clickedIndex;
	}
	public int getClickedIndex() {
		return clickedIndex;
	}
}
