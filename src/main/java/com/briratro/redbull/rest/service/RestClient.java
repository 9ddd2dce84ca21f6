/*
 * Declares a Retrofit POST to /v1/login returning a DriverResponse.
 */
package com.briratro.redbull.rest.service;

import com.briratro.redbull.rest.model.DriverResponse;

import retrofit.http.POST;

public interface RestClient {
	@POST("/v1/login")
	DriverResponse login();
}
