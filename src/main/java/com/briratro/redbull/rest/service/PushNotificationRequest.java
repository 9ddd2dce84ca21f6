/*
 * Carries two exposed fields for Gson to write as the request body. It has no getters, and the
 * no-argument constructor leaves the token null and the type 0.
 */
package com.briratro.redbull.rest.service;

import com.google.gson.annotations.Expose;

/**
 * Request body for push registration: the hex-encoded push token and the device type code.
 */
public class PushNotificationRequest {

	@Expose
	private String token;

	@Expose
	private int deviceType;

	public PushNotificationRequest() {}

	public PushNotificationRequest(String token, int deviceType) {
		this.token = token;
		this.deviceType = deviceType;
	}
}
