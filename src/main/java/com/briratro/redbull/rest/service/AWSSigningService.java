/*
 * Implements ISigningService by asking the backend to do the signing. sign POSTs the canonical
 * string, wrapped in AmazonSigningRequest, to the sign endpoint and returns the signedUrl from the
 * reply. getPublicSigningKey issues a GET with empty headers to the key endpoint. Both calls use
 * the RestOperations and logger inherited from BaseService, and they catch each typed HTTP failure
 * separately, logging a string resource for it. Unauthorized and upgrade-required failures also
 * post an EventBusCodes event on the default EventBus, and the two methods report failure
 * differently.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.GetAmazonKeyResponse;
import com.briratro.redbull.rest.model.GetAmazonSignedStringResponse;
import com.briratro.redbull.utilities.aws.ISigningService;

import de.greenrobot.event.EventBus;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class AWSSigningService extends BaseService implements ISigningService {

	/**
	 * Both paths are also appended to the not-found and resource-access log messages.
	 */
	public static final String API_GET_AMAZON_KEY = "/v1/amazon/key";
	public static final String API_GET_AMAZON_SIGNED_STRING = "/v1/amazon/sign/";

	/**
	 * Shadows BaseService.context. The constructor sets both fields to the same object, and this
	 * class reads this one.
	 */
	private Context context;

	public AWSSigningService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context) {
		super(restTemplate, userSessionPersistence, context);
		this.context = context;
	}

	@Override
	public String sign(String canonicalString) {
		// Replaced by the response body on success. Every failure path returns null before this
		// value is read.
		GetAmazonSignedStringResponse gasr = new GetAmazonSignedStringResponse();

		AmazonSigningRequest asr = new AmazonSigningRequest(canonicalString);

		try {
			HttpEntity<AmazonSigningRequest> entity = new HttpEntity<AmazonSigningRequest>(asr);

			// Spring throws ResourceAccessException on an I/O failure during the exchange, and it
			// is caught below.
			ResponseEntity<GetAmazonSignedStringResponse> response = restTemplate.exchange(API_GET_AMAZON_SIGNED_STRING, HttpMethod.POST, entity, GetAmazonSignedStringResponse.class);

			gasr = response.getBody();
		} catch (HttpUnauthorizedException ex) {
			logger.error(context.getString(R.string.rest_unauthorised_message));
			// Unauthorized also notifies EventBus subscribers, whereas bad-request, not-found and
			// server errors are only logged.
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));

			return null;
		} catch (HttpBadRequestException ex) {
			logger.error(context.getString(R.string.rest_bad_request_message));

			return null;
		} catch (HttpNotFoundException ex) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_GET_AMAZON_SIGNED_STRING);

			return null;
		} catch (HttpUpgradeException ex) {
			logger.error(context.getString(R.string.rest_upgrade_required_message));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));

			return null;
		} catch (ResourceAccessException ex) {
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_GET_AMAZON_SIGNED_STRING);

			return null;
		} catch (HttpInternalServerErrorException ex) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));

			return null;
		} catch (Exception ex) {
			// Comes last so the typed handlers above take precedence. It is the only handler that
			// passes the exception object to the logger.
			logger.error(context.getString(R.string.rest_unknown_exception_message), ex);

			return null;
		}
		// Reached only when the exchange returned; yields whatever signedUrl Gson filled, which is
		// null if the reply lacked that field.
		return gasr.getSignedUrl();
	}

	@Override
	public String getPublicSigningKey() {
		// Stays empty for unauthorized, upgrade-required, bad-request, not-found and unknown
		// failures. Resource-access and internal-server-error failures set it to null, so a caller
		// sees either empty or null when no key was fetched.
		String publicSigningKey = "";
		HttpHeaders requestHeaders = new HttpHeaders();

		// The entity carries only the empty headers, so the GET is sent with no body.
		HttpEntity<Object> entity = new HttpEntity<Object>(requestHeaders);

		try {
			ResponseEntity<GetAmazonKeyResponse> response = restTemplate.exchange(API_GET_AMAZON_KEY, HttpMethod.GET, entity, GetAmazonKeyResponse.class);

			GetAmazonKeyResponse keyResponse = response.getBody();
			publicSigningKey = keyResponse.getKey();

		} catch (HttpUnauthorizedException ex) {
			logger.error(context.getString(R.string.rest_unauthorised_message));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));

		} catch (HttpUpgradeException ex) {
			logger.error(context.getString(R.string.rest_upgrade_required_message));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));

		} catch (HttpBadRequestException ex) {
			logger.error(context.getString(R.string.rest_bad_request_message));

		} catch (HttpNotFoundException ex) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_GET_AMAZON_KEY);

		} catch (ResourceAccessException ex) {
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_GET_AMAZON_KEY);
			publicSigningKey = null;

		} catch (HttpInternalServerErrorException ex) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
			publicSigningKey = null;

		} catch (Exception ex) {
			// Also catches a NullPointerException from a missing response body, since getKey is
			// called inside the try; the key then stays empty.
			logger.error(context.getString(R.string.rest_unknown_exception_message), ex);
		}
		return publicSigningKey;

	}

}
