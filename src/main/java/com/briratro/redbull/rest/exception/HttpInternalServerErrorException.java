/*
 * Unchecked exception with no message; the services here catch it and log an internal-server-error
 * message.
 */
package com.briratro.redbull.rest.exception;

public class HttpInternalServerErrorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
