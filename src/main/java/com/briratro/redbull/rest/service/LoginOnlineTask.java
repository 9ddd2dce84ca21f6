/*
 * Runs LoginService.login through a SupportAsyncTask and reports the outcome to an ILoginCallback.
 */
package com.briratro.redbull.rest.service;

import com.briratro.redbull.utilities.SupportAsyncTask;

public class LoginOnlineTask extends SupportAsyncTask<Void, Void, Integer> {

	private String username;
	private String password;
	private boolean isCoDriver;
	private ILoginCallback callback;
	private LoginService loginService;
	
	public LoginOnlineTask(ILoginCallback callback ,String username, String password, boolean isCoDriver) {
		this.username = username;
		this.password = password;
		this.isCoDriver = isCoDriver;
		this.callback = callback;
		// The LoginService is taken from the RestService singleton at construction time.
		loginService = RestService.getInstance().getLoginService();
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Integer doExecuteInBackground(Void... args) {
		return loginService.login(username, password, isCoDriver);
	}

	@Override
	protected void onResult(Integer result) {
		if (callback != null) {
			// Success needs both a REST_CALL_SUCCESS code and a stored authenticated driver for
			// the chosen slot. Otherwise the raw code goes to onLoginError, even REST_CALL_SUCCESS
			// when no driver was stored.
			if (RestService.getInstance().isDriverAuthenticated(isCoDriver) && result == RestService.REST_CALL_SUCCESS) {
				callback.onLoginSuccess();
			} else {
				callback.onLoginError(result);
			}
		}
	}

	@Override
	protected void onException(Exception e) {
		super.onException(e);
		if (callback != null) {
			callback.onLoginError(RestService.REST_CALL_ERROR);
		}
	}

	/**
	 * Results are dropped while the callback is null; this can attach or replace it after
	 * construction.
	 */
	public void setCallback(ILoginCallback callback) {
		this.callback = callback;
	}
	

}
