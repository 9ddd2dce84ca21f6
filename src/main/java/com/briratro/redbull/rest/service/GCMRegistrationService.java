/*
 * Registers the device's push token with the server: the token's UTF-8 bytes are hex-encoded
 * through GCMUtil, wrapped with the Android device type in a PushNotificationRequest and POSTed to
 * the register path. Failures surface as the exceptions mapped by RestErrorHandler, and each is
 * logged and turned into a RestService result code, so callers get an int status rather than an
 * exception.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.utilities.GCMUtil;

import java.io.UnsupportedEncodingException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class GCMRegistrationService extends BaseService {
	public static final String API_PUSH_REGISTER = "/v1/pushnotification/register";
	public static final String API_PUSH_UNREGISTER = "/v1/pushnotification/unregister";
	
	public GCMRegistrationService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context) {
		super(restTemplate, userSessionPersistence, context);
	}

	/**
	 * Returns REST_CALL_SUCCESS only when the POST was made and answered with 200. A null or empty
	 * token skips the request entirely, leaves statusCode null and yields REST_CALL_ERROR.
	 */
	public int register(String pushToken) {
		String encodedToken = null;
		HttpStatus statusCode = null;
		if ((pushToken != null) && (pushToken.length() > 0)) {

			// Hex-encode the UTF-8 bytes of the push token
			byte[] bToken = null;
			try {
				bToken = pushToken.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				logger.error("Could not encode GCM push token: " + e);
				e.printStackTrace();
			}
			encodedToken = GCMUtil.convertToHex(bToken);
		}
		
		try{
			if ((encodedToken != null) && (encodedToken.length() > 0)) {
				// Sent as the request body; the reply body is read as a plain String and never
				// inspected, only its status is used.
				PushNotificationRequest pnr = new PushNotificationRequest(encodedToken , ClassConstants.PUSH_DEVICE_TYPE_ANDROID);
				HttpEntity<PushNotificationRequest> entity = new HttpEntity<PushNotificationRequest>(pnr);
				ResponseEntity<String> response = restTemplate.exchange(API_PUSH_REGISTER, HttpMethod.POST, entity, String.class);
				statusCode = response.getStatusCode();
			}
		}catch (HttpUnauthorizedException e) {
			logger.error(context.getString(R.string.rest_unauthorised_message));
			return RestService.REST_CALL_UNAUTHORIZED;
		}catch (HttpBadRequestException e) {
			logger.error(context.getString(R.string.rest_bad_request_message));
			return RestService.REST_CALL_BAD_REQUEST;
		}catch (HttpNotFoundException e) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_PUSH_REGISTER);
			return RestService.REST_CALL_ERROR;
		}catch (HttpInternalServerErrorException e) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
			return RestService.REST_CALL_ERROR;
		}catch (HttpUpgradeException e){
			logger.error(context.getString(R.string.rest_upgrade_required_message));
			return RestService.REST_CALL_UPGRADE;
		} catch(ResourceAccessException e){
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_PUSH_REGISTER);
		}catch (Exception ex) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), ex);
			return RestService.REST_CALL_ERROR;
		}
		//If status code is not OK, return 500
		if(statusCode == null || statusCode != HttpStatus.OK){
			return RestService.REST_CALL_ERROR;
		}else{
			return RestService.REST_CALL_SUCCESS;
		}
	}
}
