/*
 * Downloads and uploads a driver's status changes over REST through the RestOperations template
 * held by BaseService. The download sends the last stored sync time, saves the sync time the
 * server returns and passes the received list to DriverManager. The upload posts one status change
 * and turns the response headers and any errors into an integer result code, writing the server's
 * GUID and address back to the database on success. Errors are logged, and on download an
 * unauthorised or upgrade-required response is also posted to the EventBus.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.database.SyncTimeRecordDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.GetStatusChangesResponse;
import com.briratro.redbull.rest.model.StatusChangeResponse;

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

/**
 * Service class for communicating status Changes between
 * client and rest API.
 *
 */
public class StatusChangeService extends BaseService {

    /**
     * Base path: the download appends account and driver ids, and the upload posts to this path
     * directly.
     */
    public static final String API_STATUS_CHANGE = "/v1/hosstatuschanges";
    private DriverManager driverManager;

    
    public StatusChangeService(RestOperations restTemplate, 
            ISessionDriverPersistence userSessionPersistence, Context context) {
        super(restTemplate, userSessionPersistence, context);
        // The DriverManager singleton is captured once, and each download hands its results to it.
        driverManager = DriverManager.getInstance();
    }

    /**
     * Get status changes for the driver and pass them to the manager
     * @param isCodriver whether the codriver's status changes should be retrieved
     * @return true if the server answered with HTTP 200, otherwise false
     */
    public boolean getStatusChanges(boolean isCodriver) {
        boolean downloadSucceeded = false;
        int driverId;
        int accountId = 0;
        try {
            // If either lookup throws a NullPointerException, the method returns false without
            // sending a request.
            driverId = ActiveDrivers.getInstance().getDriverId(isCodriver);
            accountId = ActiveDrivers.getInstance().getAccountId(isCodriver);
        }catch (NullPointerException e){
            logger.error("DriverId or AccountId is null");
            return downloadSucceeded;
        }

        ArrayList<StatusChange> driverStatusChanges = new ArrayList<>();
        // For accountId 7 and driverId 42 this gives /v1/hosstatuschanges/7/42.
        String getStringEndpoint = API_STATUS_CHANGE + "/" + String.valueOf(accountId) +"/"+ String.valueOf(driverId);

        // now make the call for the status changes
        HttpStatus statusCode = null;
        HttpHeaders requestHeaders = new HttpHeaders();
        long lastSyncTime = SyncTimeRecordDbService.getInstance().getSyncTime(ClassConstants.SYNC_TIME_STATUS, driverId);

        // The X-Last-Updated header is sent only when the stored sync time for this driver is
        // positive.
        if (lastSyncTime > 0L) {
            requestHeaders.add("X-Last-Updated", String.valueOf(lastSyncTime));
        }

        try {
            HttpEntity<StatusChange> getRequest = new HttpEntity<>(requestHeaders);
            ResponseEntity<GetStatusChangesResponse> getResponse = restTemplate.exchange(getStringEndpoint, HttpMethod.GET, getRequest, GetStatusChangesResponse.class);
            driverStatusChanges = getResponse.getBody().getStatusChanges();

            // The server's X-Last-Updated value is stored as the next sync time before statusCode
            // is read; if the header is absent or not a number, the generic catch handles it,
            // statusCode stays null and the method returns false.
            List<String> lastUpdatedHeader = getResponse.getHeaders().get("X-Last-Updated");

            long lastUpdateTime = Long.valueOf(lastUpdatedHeader.get(0));
            SyncTimeRecordDbService.getInstance().saveSyncTime(ClassConstants.SYNC_TIME_STATUS, driverId, lastUpdateTime);

            statusCode = getResponse.getStatusCode();
            logger.info("StatusChange download response arrived with " + driverStatusChanges.size() + " statuses for " +
                    (isCodriver ? " codriver " : " main driver"));
        } catch (HttpUnauthorizedException hue) {
            logger.error(context.getString(R.string.rest_unauthorised_message));
            // Unauthorised and upgrade-required errors also post an event on the default EventBus;
            // the other errors are only logged.
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
        } catch (HttpBadRequestException e) {
            logger.error(context.getString(R.string.rest_bad_request_message));
        } catch (HttpNotFoundException e) {
            logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_STATUS_CHANGE);
        } catch (HttpUpgradeException e) {
            logger.error(context.getString(R.string.rest_upgrade_required_message));
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
        } catch (ResourceAccessException rae) {
            logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_STATUS_CHANGE, rae);
        } catch (HttpInternalServerErrorException hise) {
            logger.error(context.getString(R.string.rest_internal_server_error_message));
        }
        catch( Exception e) {
            logger.error(context.getString(R.string.rest_unknown_exception_message), e);
        }

        // Pass whatever was received to the manager; the result is true only on HTTP 200
        driverManager.updateStatusChanges(driverStatusChanges, driverId);
        // statusCode is non-null only when the exchange and the header handling all finished
        // without an exception.
        if (statusCode == HttpStatus.OK) {
            downloadSucceeded = true;
        }

        return downloadSucceeded;
    }

    /**
     * Upload status change
     * @param statusChange
     * @return HTTP 200 if success or an error code as follows.
     * 2001 the token is not active
     * 2002 an upgrade is required
     * 401 unauthorised
     * 400 bad request and details of why are logged
     * 500 any other error
     */
    public int uploadStatusChange(StatusChange statusChange) {
        // The status change itself is the POST body, sent with no extra headers.
        HttpEntity<StatusChange> requestEntity = new HttpEntity<>(statusChange);

        ResponseEntity<StatusChangeResponse> createStatusChangeResponse;
        HttpStatus statusHttpCode;
        // Starts as 200; the header checks below may replace it.
        int returnValue = HttpStatus.OK.value();
        try {
            createStatusChangeResponse = restTemplate.exchange(API_STATUS_CHANGE, HttpMethod.POST, requestEntity, StatusChangeResponse.class);
            statusHttpCode = createStatusChangeResponse.getStatusCode();
            List<String> tokenActiveHeader = createStatusChangeResponse.getHeaders().get("X-Token-Active");
            // Boolean.valueOf gives true only for the text true in any case, so any other value
            // counts as an inactive token.
            boolean tokenActive = Boolean.valueOf(tokenActiveHeader.get(0));
            if( ! tokenActive ) {
                returnValue = RestService.REST_CALL_SUCCESS_TOKEN_INACTIVE;
            }

            List<String> upgradeRequiredHeader = createStatusChangeResponse.getHeaders().get("X-Upgrade-Required");
            // Checked after the token header, so when both apply the upgrade code wins.
            boolean upgradeRequired = Boolean.valueOf(upgradeRequiredHeader.get(0));
            if( upgradeRequired ) {
                returnValue = RestService.REST_CALL_SUCCESS_UPGRADE_REQUIRED;
            }

        } catch (HttpUnauthorizedException e) {
            // Every error path returns at once, so nothing is written back to the database.
            logger.error(context.getString(R.string.rest_unauthorised_message));
            return RestService.REST_CALL_UNAUTHORIZED;
        }catch (HttpBadRequestException hbre) {
            logger.error(context.getString(R.string.rest_bad_request_message) + ": " + statusChange.toString());
            return RestService.REST_CALL_BAD_REQUEST;
        }catch (HttpNotFoundException hnfe) {
            logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_STATUS_CHANGE);
            return RestService.REST_CALL_ERROR;
        }catch (HttpInternalServerErrorException hise) {
            logger.error(context.getString(R.string.rest_internal_server_error_message));
            return RestService.REST_CALL_ERROR;
        } catch (ResourceAccessException rae) {
            logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_STATUS_CHANGE, rae);
            return RestService.REST_CALL_ERROR;
        } catch( Exception e) {
            logger.error(context.getString(R.string.rest_unknown_exception_message), e);
            return RestService.REST_CALL_ERROR;
        }

        // Any status other than 200 turns the result into REST_CALL_ERROR, even if a header check
        // set another code.
        if (statusHttpCode == HttpStatus.OK) {
            // Diagnostic status changes are never written back; all others get the GUID and
            // address from the response body.
            if (statusChange.getStatusCode() != ClassConstants.STATUS_CODE_DIAGNOSTIC) {
                // Save the server created GUID and address (if there is one) to the db.
                statusChange.setAddress(createStatusChangeResponse.getBody().getAddress());
                statusChange.setGuid(createStatusChangeResponse.getBody().getGuid());
                StatusChangeDBService.getInstance().updateStatusChange(statusChange);
            }
        } else {
            returnValue = RestService.REST_CALL_ERROR;
        }
        return returnValue;
    }
}
