/*
 * Gson-bound response whose exposed signedUrl field is the value AWSSigningService.sign returns.
 */
package com.briratro.redbull.rest.model;

import com.google.gson.annotations.Expose;

public class GetAmazonSignedStringResponse {

	@Expose
	private String signedUrl;

	public String getSignedUrl() {
		return signedUrl;
	}

	public void setSignedUrl(String signedUrl) {
		this.signedUrl = signedUrl;
	}
}
