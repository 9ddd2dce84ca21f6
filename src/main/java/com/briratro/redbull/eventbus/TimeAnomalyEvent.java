/*
 * Event with no fields; its type alone signals a time anomaly.
 */
package com.briratro.redbull.eventbus;

public class TimeAnomalyEvent {
	
	public TimeAnomalyEvent() {}

}
