/*
 * Holds the single exposed key that Gson fills from the response body. The setter allows building
 * one by hand.
 */
package com.briratro.redbull.rest.model;

import com.google.gson.annotations.Expose;

/**
 * Holds the access key returned by the key endpoint.
 */
public class GetAmazonKeyResponse {

	@Expose
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
