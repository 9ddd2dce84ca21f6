/*
 * Turns HTTP error replies into specific exceptions so service methods can catch each case: 401,
 * 500, 400, 404, 426 and 423 each map to their own exception type.
 */
package com.briratro.redbull.rest.service;

import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.exception.HttpUserLockedException;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

public class RestErrorHandler extends DefaultResponseErrorHandler {
	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		
		HttpStatus statusCode = response.getStatusCode();
		
		if(statusCode == HttpStatus.UNAUTHORIZED){
			throw new HttpUnauthorizedException();
		} else if(statusCode == HttpStatus.INTERNAL_SERVER_ERROR){
			throw new HttpInternalServerErrorException();
		} else if(statusCode == HttpStatus.BAD_REQUEST){
			throw new HttpBadRequestException();
		} else if(statusCode == HttpStatus.NOT_FOUND){
			throw new HttpNotFoundException();
		} else if(statusCode == HttpStatus.UPGRADE_REQUIRED){
			throw new HttpUpgradeException();
		}  else if(statusCode == HttpStatus.LOCKED){
			throw new HttpUserLockedException();
		}else {
			super.handleError(response);
		}
	}
}
