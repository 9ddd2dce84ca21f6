/*
 * Gson-bound wrapper for a response holding one driver. getUser, setUser and toString all work on
 * that single driver field.
 */
package com.briratro.redbull.rest.model;

import com.briratro.redbull.model.Driver;
import com.google.gson.annotations.Expose;

public class DriverResponse {
	
	@Expose
	private Driver driver;
	
	public Driver getUser() {
		return driver;
	}

	public void setUser(Driver user) {
		this.driver = user;
	}

	@Override
	public String toString() {
		return "UserResponse [user=" + driver + "]";
	}
}
