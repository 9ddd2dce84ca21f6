/*
 * Event with no fields; its type alone signals that an inspection should be saved.
 */
package com.briratro.redbull.eventbus;

public class SaveInspectionEvent {
	
	public SaveInspectionEvent() {}

}
