/*
 * Posts a DroppedItemsRequest to the items endpoint and reduces the result to two values. It
 * returns 200 when the response status is exactly OK and 500 in every other case, including each
 * caught failure. Unauthorized and upgrade-required failures also post the matching EventBusCodes
 * event before logging.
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

import de.greenrobot.event.EventBus;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class DroppedItemsService extends BaseService {

	public static final String API_ITEMS = "/v1/items";

	public DroppedItemsService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context) {
		super(restTemplate, userSessionPersistence, context);
	}
	
	public int uploadDroppedItems(DroppedItemsRequest dir){
		// Stays false on every catch path, so the final return maps all failures to 500.
		boolean success = false;
		
		try {
			HttpEntity<DroppedItemsRequest> entity = new HttpEntity<DroppedItemsRequest>(dir);

			ResponseEntity<String> response = restTemplate.exchange(API_ITEMS, HttpMethod.POST, entity, String.class);
			HttpStatus statusCode = response.getStatusCode();
			
			// The null guard keeps a missing status counted as failure. A success status other
			// than 200, for example 201, is also counted as failure.
			if(statusCode != null){
				if(statusCode == HttpStatus.OK){
					success = true;
				}
			}
			
		} catch (HttpUnauthorizedException ex) {
			// Only unauthorized and upgrade-required failures notify EventBus subscribers; the
			// other failures are just logged.
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
			logger.error(context.getString(R.string.rest_unauthorised_message));
		} catch (HttpBadRequestException ex) {
			logger.error(context.getString(R.string.rest_bad_request_message));
		} catch (HttpNotFoundException ex) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_ITEMS);
		} catch (HttpInternalServerErrorException ex) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
		} catch (ResourceAccessException ex) {
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_ITEMS);
		} catch (HttpUpgradeException ex) {
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
			logger.error(context.getString(R.string.rest_upgrade_required_message));
		} catch (Exception ex) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), ex);
		}
		
		// Collapses the outcome to 200 or 500, so a caller cannot tell a network failure from a
		// bad request here.
		return success ? HttpStatus.OK.value() : HttpStatus.INTERNAL_SERVER_ERROR.value();
	}
}
