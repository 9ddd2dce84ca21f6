/*
 * Unchecked exception with no message; the signing and dropped-items services also post
 * API_CALL_UNAUTHORIZED when they catch it.
 */
package com.briratro.redbull.rest.exception;

public class HttpUnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
