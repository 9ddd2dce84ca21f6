/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.briratro.redbull.rest.exception;

public class HttpUserLockedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
