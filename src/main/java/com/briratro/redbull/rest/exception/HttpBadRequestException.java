/*
 * Unchecked exception with only the implicit constructor; the services here catch it and log a
 * bad-request message.
 */
package com.briratro.redbull.rest.exception;

public class HttpBadRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
