/*
 * Holds the two exposed strings Gson reads from the reply. There are no defaults, so either one is
 * null when the body leaves it out.
 */
package com.briratro.redbull.rest.model;

import com.google.gson.annotations.Expose;

/**
 * Body returned for an uploaded status change: the server's guid for the row and the address it
 * resolved for the position.
 */
public class StatusChangeResponse {

	@Expose
	private String guid;

	@Expose
	private String address;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
