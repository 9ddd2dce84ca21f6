/*
 * Unchecked exception with no message; the services here log it together with the endpoint path.
 */
package com.briratro.redbull.rest.exception;

public class HttpNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
