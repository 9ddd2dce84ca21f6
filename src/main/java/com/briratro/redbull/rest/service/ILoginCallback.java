/*
 * Receives a login attempt's outcome; onLoginError carries a RestService result code.
 */
package com.briratro.redbull.rest.service;

public interface ILoginCallback {
	void onLoginSuccess();
	
	void onLoginError(int error);
}
