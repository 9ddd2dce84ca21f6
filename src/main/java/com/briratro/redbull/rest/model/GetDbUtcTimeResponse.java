/*
 * Gson-bound holder of the exposed dbtime field, a Joda DateTime, read and written through the
 * getDbUtcTime and setDbUtcTime accessors.
 */
package com.briratro.redbull.rest.model;

import com.google.gson.annotations.Expose;

import org.joda.time.DateTime;

public class GetDbUtcTimeResponse {
	@Expose
	private DateTime dbtime;
	
	public DateTime getDbUtcTime(){
		return dbtime;
	}
	
	public void setDbUtcTime(DateTime dateTime){
		dbtime = dateTime;	
	}
}
