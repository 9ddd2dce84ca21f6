/*
 * Fetches vehicle lists over REST through the RestOperations passed to BaseService. getVehicles
 * asks the v1 path for an explicit list of vehicle keys, and getVehicleList asks the v2 path for
 * the active driver or co-driver. Both send a GET with empty headers and unwrap the
 * GetVehiclesResponse body. On any caught failure they log a localized message and return an empty
 * list. Unauthorized and upgrade-required failures also post an EventBusCodes event on the default
 * EventBus. No per-call state is kept between calls.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.GetVehiclesResponse;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class VehicleService extends BaseService {

    private DriverManager driverManager = DriverManager.getInstance();

    /**
     * Both paths end in "/", so callers append their segments directly: v1 takes the joined keys,
     * v2 takes the account id and the driver id.
     */
    public final static String API_GET_VEHICLES_V1 = "/v1/vehicles/";
    public final static String API_GET_VEHICLES_V2 = "/v2/vehicles/";

    /**
     * restTemplate, context and logger are used below but not declared in this class, so they come
     * from BaseService through this constructor.
     */
    public VehicleService(RestOperations restTemplate,
                          ISessionDriverPersistence userSessionPersistence,
                          Context context) {
        super(restTemplate, userSessionPersistence, context);
    }

    /**
     * Builds a path of the form keys/device-types, both "|"-joined with one "17" per key, then
     * performs the same guarded GET as getVehicleList.
     */
    public ArrayList<Vehicle> getVehicles(ArrayList<Long> vehicleKeys) {
        ArrayList<Vehicle> vehicles = new ArrayList<>();
        String vehCodeUrlPart = "";
        // Starts with "/" so the device segment is separated from the key segment even when no
        // keys are given.
        String deviceTypeUrlPart = "/";

        // Keys [5, 9] give vehCodeUrlPart "5|9" and deviceTypeUrlPart "/17|17".
        for (int i = 0; i < vehicleKeys.size(); i++) {
            vehCodeUrlPart += String.valueOf(vehicleKeys.get(i));
            deviceTypeUrlPart += "17";

            // The separator is skipped after the last key, so neither segment ends in "|".
            if (i != vehicleKeys.size() - 1) {
                vehCodeUrlPart += "|";
                deviceTypeUrlPart += "|";
            }
        }

        // With an empty key list this yields "/v1/vehicles//".
        String getVehicleRequestUrl = API_GET_VEHICLES_V1 + vehCodeUrlPart + deviceTypeUrlPart;

        // The loop above runs outside this try, so a null vehicleKeys throws to the caller instead
        // of being logged.
        try {


            HttpHeaders requestHeaders = new HttpHeaders();

            HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);

            ResponseEntity<GetVehiclesResponse> responseEntity = restTemplate.exchange(getVehicleRequestUrl, HttpMethod.GET, requestEntity, GetVehiclesResponse.class);

            // If the body is null, the next line's NullPointerException lands in the final catch,
            // and the empty list is returned.
            GetVehiclesResponse getVehiclesResponse = responseEntity.getBody();
            vehicles = getVehiclesResponse.getVehicles();

        } catch (HttpUnauthorizedException ex1) {
            // Only this branch and the upgrade branch post an event; every other branch just logs.
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
            logger.error(context.getString(R.string.rest_unauthorised_message));
        } catch (HttpUpgradeException ex2) {
            logger.error(context.getString(R.string.rest_upgrade_required_message));
            EventBus.getDefault().post(new EventBusCodes(
                    EventBusCodes.API_UPGRADE_REQUIRED));
        } catch (ResourceAccessException ex3) {
            logger.error(context.getString(R.string.rest_resource_access_exception_message)
                    + API_GET_VEHICLES_V1);
        } catch (HttpInternalServerErrorException ex4) {
            logger.error(context.getString(R.string.rest_internal_server_error_message));
        } catch (HttpBadRequestException ex5) {
            logger.error(context.getString(R.string.rest_bad_request_message));
        } catch (HttpNotFoundException ex6) {
            logger.error(context.getString(R.string.rest_endpoint_not_found_message)
                    + API_GET_VEHICLES_V1);
        } catch (Exception ex7) {
            // The catch-all must stay last, because Java rejects a catch of a subtype placed after
            // its supertype.
            logger.error(context.getString(R.string.rest_unknown_exception_message), ex7);
        }

        // A caught failure and a server answer with no vehicles both produce an empty list here.
        return vehicles;
    }

    /**
     * isCoDriver picks whose ids form the v2 path. An unset id returns an empty list before any
     * request is made.
     */
    public ArrayList<Vehicle> getVehicleList(boolean isCoDriver) {
        ArrayList<Vehicle> vehicles = new ArrayList<>();
        long driverId;
        long accountId;
        try {
            driverId = ActiveDrivers.getInstance().getDriverId(isCoDriver);
            accountId = ActiveDrivers.getInstance().getAccountId(isCoDriver);
        } catch (NullPointerException e) {
            //error means no DriverId or AccountId is set.
            logger.error("DriverId or AccountId is not set");
            return vehicles;
        }
        try {

            // The constant already ends in "/", so with account 3 and driver 7 the path is
            // "/v2/vehicles/3/7".
            String getVehicleRequestUrl = API_GET_VEHICLES_V2 + String.valueOf(accountId) + "/" + String.valueOf(driverId);

            HttpHeaders requestHeaders = new HttpHeaders();

            HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestHeaders);

            // Failures in this exchange are handled exactly as in getVehicles, including the
            // events posted.
            ResponseEntity<GetVehiclesResponse> responseEntity = restTemplate.exchange(getVehicleRequestUrl, HttpMethod.GET, requestEntity, GetVehiclesResponse.class);

            GetVehiclesResponse getVehiclesResponse = responseEntity.getBody();
            vehicles = getVehiclesResponse.getVehicles();

        } catch (HttpUnauthorizedException ex1) {
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
            logger.error(context.getString(R.string.rest_unauthorised_message));
        } catch (HttpUpgradeException ex2) {
            logger.error(context.getString(R.string.rest_upgrade_required_message));
            EventBus.getDefault().post(new EventBusCodes(
                    EventBusCodes.API_UPGRADE_REQUIRED));
        } catch (ResourceAccessException ex3) {
            logger.error(context.getString(R.string.rest_resource_access_exception_message)
                    + API_GET_VEHICLES_V1);
        } catch (HttpInternalServerErrorException ex4) {
            logger.error(context.getString(R.string.rest_internal_server_error_message));
        } catch (HttpBadRequestException ex5) {
            logger.error(context.getString(R.string.rest_bad_request_message));
        } catch (HttpNotFoundException ex6) {
            logger.error(context.getString(R.string.rest_endpoint_not_found_message)
                    + API_GET_VEHICLES_V1);
        } catch (Exception ex7) {
            logger.error(context.getString(R.string.rest_unknown_exception_message), ex7);
        }

        // The list is empty unless the exchange and the body read both succeeded.
        return vehicles;
    }
}
