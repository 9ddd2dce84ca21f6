package com.briratro.redbull.rest.service;

import com.google.gson.annotations.Expose;

/**
 * Request body for signing; only the exposed canonical string goes out.
 */
public class AmazonSigningRequest {
	
	@Expose
	private String signCanonicalString;

	public AmazonSigningRequest() {}
	
	public AmazonSigningRequest(String canonicalString){
		this.signCanonicalString = canonicalString;
	}
}
