/*
 * Carries the SettingsItem that changed. setItem replaces it, so subscribers see whichever item
 * was set last.
 */
package com.briratro.redbull.eventbus;

import com.briratro.redbull.model.SettingsItem;

public class SettingsChangedEvent {
	
	private SettingsItem item;

	public SettingsChangedEvent(SettingsItem item) {
		this.item = item;
	}

	public SettingsItem getItem() {
		return item;
	}
	
	public void setItem(SettingsItem item) {
		this.item = item;
	}
	
	
}
