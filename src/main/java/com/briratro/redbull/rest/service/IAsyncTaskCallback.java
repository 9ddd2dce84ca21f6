/*
 * Callback pair reporting an async task's outcome, with an error code on failure.
 */
package com.briratro.redbull.rest.service;

public interface IAsyncTaskCallback {
	void onAsyncTaskSuccess(String message);
	void onAsyncTaskError(String message, int errorCode);
}
