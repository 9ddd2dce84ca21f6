/*
 * Downloads a vehicle's inspections from the server and uploads single inspections to it.
 * getInspections sends the last stored sync time as X-Last-Updated, marks the returned inspections
 * as uploaded, stores the server's new X-Last-Updated value through SyncTimeRecordDbService and
 * saves the records through InspectionDbService, so the two database singletons share the
 * per-vehicle sync state. uploadInspection POSTs one record and turns the status and the
 * X-Token-Active and X-Upgrade-Required reply headers into a RestService result code.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.GetInspectionResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class InspectionService extends BaseService {
	public static final String API_INSPECTIONS = "/v1/inspections";

	public InspectionService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context) {
		super(restTemplate, userSessionPersistence, context);
	}
	
	/**
	 * Returns true only when the GET answered 200. Unauthorized and upgrade-required replies are
	 * also posted on the default EventBus so other parts of the app can react.
	 */
	public boolean getInspections(long imei, int boxType){
		boolean success = false;
		ArrayList<Inspection> inspections = new ArrayList<Inspection>();
		// Example: imei 123 and boxType 2 give /v1/inspections/123/2.
		String url = API_INSPECTIONS + "/" + String.valueOf(imei) + "/" + String.valueOf(boxType);
		HttpStatus statusCode = null;
		HttpHeaders requestHeaders = new HttpHeaders();

		// Get the timestamp of the most recent inspection sync for this vehicle (sync type 200)
		long lastSyncTime = SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SYNC_TIME_INSPECTION, imei);
		// A first download for a vehicle, with no stored time, sends no X-Last-Updated header.
		if (lastSyncTime > 0) {
			requestHeaders.add("X-Last-Updated", String.valueOf(lastSyncTime));
		}
			
		HttpEntity<Inspection> entity = new HttpEntity<Inspection>(requestHeaders);
		try {
			ResponseEntity<GetInspectionResponse> response = restTemplate.exchange(url, HttpMethod.GET, entity, GetInspectionResponse.class);
			inspections = response.getBody().getInspections();
			// Each downloaded record is flagged as uploaded before it is saved below.
			for (Inspection inspection : inspections) {
				inspection.setUploaded(true);
			}
			
			// Save the lastupdated header time to the sync_time record table
			List<String> list = response.getHeaders().get("X-Last-Updated");
			// Only the first header value is used. A missing header makes list null, the generic
			// handler catches the failure, statusCode stays null and the method returns false,
			// though the inspections already read are still saved below.
			long lastUpdateTime = Long.valueOf(list.get(0));
			SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SYNC_TIME_INSPECTION, imei, lastUpdateTime);
			statusCode = response.getStatusCode();
			logger.info("Inspection download complete for vehicle " + imei + ". Downloaded " + inspections.size() + " inspections.");
		}
		catch(HttpUnauthorizedException e){
			logger.error(context.getString(R.string.rest_unauthorised_message));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
		}catch(HttpBadRequestException e){
			logger.error(context.getString(R.string.rest_bad_request_message));
		} catch (HttpNotFoundException e) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_INSPECTIONS);
		} catch(HttpUpgradeException e){
			logger.error(context.getString(R.string.rest_upgrade_required_message));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
		} catch(ResourceAccessException e){
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_INSPECTIONS);
		} catch (HttpInternalServerErrorException e) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
		} catch (Exception e) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), e);
		}
		
		// inspections starts as an empty list, so after a failed request this branch still runs
		// but saves nothing; the status check below then decides the result.
		if (inspections != null) {
			success = true;
			
			if (inspections.size() > 0) {
				// Save the new inspection records to disk in the DB
				InspectionDbService.getInstance().saveVehicleInspections(inspections);
			}
		}		

		// Overrides the earlier true: only a 200 status set inside the try yields true.
		if (statusCode != HttpStatus.OK){
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Result codes are layered: start at success, the token header can downgrade it to
	 * REST_CALL_SUCCESS_TOKEN_INACTIVE, the upgrade header replaces that with
	 * REST_CALL_SUCCESS_UPGRADE_REQUIRED, and any non-200 status replaces all of them with
	 * REST_CALL_ERROR.
	 */
	public int uploadInspection(Inspection inspection) {
		HttpEntity<Inspection> entity = new HttpEntity<Inspection>(inspection);
		int returnValue = RestService.REST_CALL_SUCCESS; // default to success
		HttpStatus statusCode;
		try {
			ResponseEntity<String> response = restTemplate.exchange(API_INSPECTIONS, HttpMethod.POST, entity, String.class);
			statusCode = response.getStatusCode();
			
			// Get the header to see if the auth token is still active
			List<String> tokenActiveHeader = response.getHeaders().get("X-Token-Active");
			// Boolean.valueOf yields true only for the text true in any letter case, so any other
			// value counts as inactive. A missing header throws and ends in the generic handler as
			// REST_CALL_ERROR.
			boolean tokenActive = Boolean.valueOf(tokenActiveHeader.get(0));
			if(!tokenActive){
				returnValue = RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE;
			}
			
			// Get the header to see if a software upgrade is required
			List<String> upgradeRequiredHeader = response.getHeaders().get("X-Upgrade-Required");
			boolean upgradeRequired = Boolean.valueOf(upgradeRequiredHeader.get(0));
			// Checked after the token flag, so when both apply the upgrade code wins.
			if(upgradeRequired){
				returnValue = RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED;
			}
		}catch(HttpUnauthorizedException e){
			logger.error(context.getString(R.string.rest_unauthorised_message));
			return RestService.REST_CALL_UNAUTHORIZED;
		}catch(HttpBadRequestException e){
			logger.error(context.getString(R.string.rest_bad_request_message) + ": " + inspection.toString());
			return RestService.REST_CALL_BAD_REQUEST;
		} catch (HttpNotFoundException e) {
			logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_INSPECTIONS);
			return RestService.REST_CALL_ERROR;
		} catch (HttpInternalServerErrorException e) {
			logger.error(context.getString(R.string.rest_internal_server_error_message));
			return RestService.REST_CALL_ERROR;
		} catch(ResourceAccessException e){
			logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_INSPECTIONS);
			return RestService.REST_CALL_ERROR;
		} catch (Exception e) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), e);
			return RestService.REST_CALL_ERROR;
		}
		
		if (statusCode != HttpStatus.OK){
			returnValue = RestService.REST_CALL_ERROR;
		}
		
		return returnValue;
	}
}
