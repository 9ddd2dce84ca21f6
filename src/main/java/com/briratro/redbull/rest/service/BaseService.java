/*
 * Common base for the REST services. It stores the shared RestOperations, session persistence and
 * context as protected fields, and takes the logger from the FMLogger singleton at construction
 * time.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.logging.FMLogger;

import org.springframework.web.client.RestOperations;

public abstract class BaseService {
	
	protected RestOperations restTemplate;
	protected ISessionDriverPersistence userSessionPersistence;
	protected Context context;
	protected FMLogger logger;
	
	public BaseService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context){
		this.userSessionPersistence = userSessionPersistence;
		this.restTemplate = restTemplate;
		this.context = context;
		this.logger = FMLogger.getInstance();
	}
}
