/*
 * Unchecked exception with no message; each catcher here logs it and posts API_UPGRADE_REQUIRED on
 * the EventBus.
 */
package com.briratro.redbull.rest.exception;

public class HttpUpgradeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
