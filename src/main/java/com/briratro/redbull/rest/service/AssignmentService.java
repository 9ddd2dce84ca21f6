/*
 * Uploads one Assignment by POST and folds the outcome into an int made of HTTP status values and
 * RestService codes. A successful call is further qualified by two response headers, and any
 * status other than exactly 200 OK is reported as 500.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.R;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;

import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class AssignmentService extends BaseService {

	public static final String API_ASSIGNMENT = "/v1/assignments";

	public AssignmentService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context) {
		super(restTemplate, userSessionPersistence, context);
	}

	public int uploadAssignment(Assignment assignment){
		HttpEntity<Assignment> entity;
		HttpStatus statusCode;
		// Defaults to 200. The header checks below may replace it, and a non-OK status finally
		// overrides everything with 500.
		int returnValue = HttpStatus.OK.value();

		entity = new HttpEntity<Assignment>(assignment);

		try {
			ResponseEntity<String> response = restTemplate.exchange(API_ASSIGNMENT, HttpMethod.POST, entity, String.class);
			statusCode = response.getStatusCode();
			
			// 2001: token not active
			List<String> tokenActiveHeader = response.getHeaders().get("X-Token-Active");
			// Boolean.valueOf is true only for "true" in any letter case, so "false", "1" or any
			// other value marks the token inactive. If the header is absent, get returns null, the
			// resulting exception reaches the catch-all, and the method returns 500.
			if(!Boolean.valueOf(tokenActiveHeader.get(0))){
				returnValue = RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE;
			}
			
			// 2002: upgrade required
			List<String> upgradeRequiredHeader = response.getHeaders().get("X-Upgrade-Required");
			// Checked after the token header, so when both apply the upgrade code wins. For
			// example, X-Token-Active false with X-Upgrade-Required true returns the upgrade code.
			if(Boolean.valueOf(upgradeRequiredHeader.get(0))){
				returnValue = RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED;
			}
			
		} catch (HttpUnauthorizedException ex) {
			logger.error(context.getString(R.string.rest_unauthorised_message));
			// No EventBus event is posted here, unlike the other services; only 401 is returned.
			return HttpStatus.UNAUTHORIZED.value();
		} catch (HttpBadRequestException ex) {
			logger.error(context.getString(R.string.rest_bad_request_message) + ": " + assignment.toString());
			return HttpStatus.BAD_REQUEST.value();
		} catch (HttpNotFoundException ex) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_ASSIGNMENT);
			// A missing endpoint is returned as 500, not 404, so it looks the same as a server
			// error to the caller.
			return HttpStatus.INTERNAL_SERVER_ERROR.value();
		} catch (HttpInternalServerErrorException ex) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
			return HttpStatus.INTERNAL_SERVER_ERROR.value();
		} catch (ResourceAccessException ex) {
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_ASSIGNMENT);
			return HttpStatus.INTERNAL_SERVER_ERROR.value();
		} catch (Exception ex) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), ex);
			return HttpStatus.INTERNAL_SERVER_ERROR.value();
		}

		// Any other non-error status, for example 201 or 204, replaces even the token or upgrade
		// codes with 500.
		if(statusCode != HttpStatus.OK) returnValue = HttpStatus.INTERNAL_SERVER_ERROR.value();

		return returnValue;
	}
}
