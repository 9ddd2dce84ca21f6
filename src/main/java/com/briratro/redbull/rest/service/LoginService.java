/*
 * Logs a driver or co-driver in against the server and then fetches that driver's configuration.
 * login POSTs to /v1/login with an Authorization header built by SecurityManager and the device
 * serial as X-Device-Id, stores the returned Driver in the session, then calls getConfiguration.
 * getConfiguration reads the stored driver back, GETs its configuration by account and driver id,
 * and saves it through ActiveDrivers only when it has at least one timezone. Both methods turn
 * every failure into a RestService result code, and unexpected exceptions also log the chosen
 * driver slot out.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.exception.HttpUserLockedException;
import com.briratro.redbull.rest.model.DriverResponse;

import java.util.ArrayList;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class LoginService extends BaseService {

	public LoginService(RestOperations restTemplate, ISessionDriverPersistence sessionDriverPersistence, Context context) {
		super(restTemplate, sessionDriverPersistence, context);
	}

	/**
	 * Returns REST_CALL_SUCCESS only when both the login and the following configuration fetch
	 * succeed. Otherwise the first failing step's code is returned, so a login can store a driver
	 * yet still report, for example, REST_CONFIG_NO_TIMEZONE.
	 */
	public int login(String username, String password, boolean isCoDriver) {
		try {
			String deviceId = RedbullApplication.getDeviceSerialNumber();
			HttpHeaders requestHeaders = new HttpHeaders();
			// The Authorization value is built from the raw username and password; X-Device-Id
			// carries the device serial number.
			requestHeaders.add("Authorization", com.briratro.redbull.utilities.security.SecurityManager.createAuthorizationHeader(username, password));
			requestHeaders.add("X-Device-Id", deviceId);
			HttpEntity<Object> entity = new HttpEntity<Object>(requestHeaders);
			ResponseEntity<DriverResponse> response = restTemplate.exchange("/v1/login", HttpMethod.POST, entity, DriverResponse.class);
			Driver driver = response.getBody().getUser();
			
			// Before saving, the driver gets the username and the value from
			// createHashedAuthorizationHeader, and is stored in the slot chosen by isCoDriver.
			if (driver != null) {
				driver.setUserName(username);
				driver.setAuthHeader(com.briratro.redbull.utilities.security.SecurityManager.createHashedAuthorizationHeader(username, password));
				driver.setAuthToken(driver.getAuthToken());
				userSessionPersistence.saveAuthenticatedDriver(driver, isCoDriver);
			}
			// A body without a user ends the login here, before any configuration request.
			if(driver == null){
				return RestService.REST_CALL_ERROR;
			}
			
		} catch (final HttpUnauthorizedException e) {
			logger.error("Unauthorized user: " + username);
			return RestService.REST_CALL_UNAUTHORIZED;
		} catch (final HttpBadRequestException e) {
			logger.error("Bad login request for" + username);
			return RestService.REST_CALL_BAD_REQUEST;
		} catch (final HttpNotFoundException e) {
			logger.error("Login endpoint not found for " + username);
			return RestService.REST_CALL_ERROR;
		} catch (final HttpInternalServerErrorException e) {
			logger.error("Internal server error on login for user " + username);
			return RestService.REST_CALL_ERROR;
		} catch (final HttpUpgradeException e){
			logger.error("Upgrade required for user " + username);
			return RestService.REST_CALL_UPGRADE;
		} catch(HttpUserLockedException userLocked) {
			logger.error("Locked user tried to login. Username: " + username);
			return RestService.REST_CALL_LOCKED;
		} catch(ResourceAccessException rae) {
			logger.error("Resource access exception for user " + username);
			// The certificate case is recognized only by this text in the exception message and
			// gives REST_CALL_SSL_ERROR; other access failures give REST_CALL_ERROR.
			if (rae.getLocalizedMessage().contains("No peer certificate")){
				return RestService.REST_CALL_SSL_ERROR;
			}
			return RestService.REST_CALL_ERROR;
		} catch (final Exception ex) {
			logger.error("Unknown error on login" + username, ex);
			// Failure. Indicate that the user is logged out
			userSessionPersistence.logout(isCoDriver);
			return RestService.REST_CALL_ERROR;
		}
		
		// Runs only after a driver was stored; login passes overwriteConfiguration as false.
		int configResponse = getConfiguration(isCoDriver, false);
		if (configResponse == RestService.REST_CALL_SUCCESS) {
			return RestService.REST_CALL_SUCCESS;
		}else{
			return configResponse;
		}
	}

	/**
	 * Returns REST_CALL_SUCCESS after saving a configuration, REST_CONFIG_NO_TIMEZONE when the
	 * reply has no timezones, or a failure code. The driver is read from the
	 * SessionDriverPersistence singleton, while the id tag below comes from the injected
	 * userSessionPersistence.
	 */
	public int getConfiguration(boolean isCoDriver, boolean overwriteConfiguration) {

		SessionDriverPersistence sessionDriverPersistence = SessionDriverPersistence.getInstance();
		Driver driver;
		// Both branches are the same apart from the slot flag passed to getAuthenticatedDriver.
		if(!isCoDriver){
			
			try{
				driver = sessionDriverPersistence.getAuthenticatedDriver(false);
			}catch (final HttpUnauthorizedException e) {
				logger.error("Unauthorized config request");
				return RestService.REST_CALL_UNAUTHORIZED;
			} catch (final HttpBadRequestException e) {
				logger.error("Bad get configuration request");
				return RestService.REST_CALL_BAD_REQUEST;
			} catch (final HttpNotFoundException e) {
				logger.error("Get configuration endpoint not found");
				return RestService.REST_CALL_ERROR;
			} catch (final HttpInternalServerErrorException e) {
				logger.error("Internal server error on configuration request");
				return RestService.REST_CALL_ERROR;
			}  catch(ResourceAccessException e) {
				logger.error("Resource access exception on config request");
				return RestService.REST_CALL_ERROR;
			} catch (final HttpUpgradeException e) {
				logger.error("Upgrade required");
				return RestService.REST_CALL_UPGRADE;
			} catch (final Exception e) {
				logger.error(context.getString(R.string.rest_unknown_exception_message), e);
				// Failure. Indicate that the user is logged out
				userSessionPersistence.logout(isCoDriver);
				return RestService.REST_CALL_ERROR;
			}
		}
		else{

			try{
				driver = sessionDriverPersistence.getAuthenticatedDriver(true);
			}catch (final HttpUnauthorizedException e) {
				logger.error("Unauthorized config request");
				return RestService.REST_CALL_UNAUTHORIZED;
			} catch (final HttpBadRequestException e) {
				logger.error("Bad get configuration request");
				return RestService.REST_CALL_BAD_REQUEST;
			} catch (final HttpNotFoundException e) {
				logger.error("Get configuration endpoint not found");
				return RestService.REST_CALL_ERROR;
			} catch (final HttpInternalServerErrorException e) {
				logger.error("Internal server error on configuration request");
				return RestService.REST_CALL_ERROR;
			}  catch(ResourceAccessException e) {
				logger.error("Resource access exception on config request");
				return RestService.REST_CALL_ERROR;
			} catch (final HttpUpgradeException e) {
				logger.error("Upgrade required");
				return RestService.REST_CALL_UPGRADE;
			} catch (final Exception e) {
				logger.error(context.getString(R.string.rest_unknown_exception_message), e);
				// Failure. Indicate that the user is logged out
				userSessionPersistence.logout(isCoDriver);
				return RestService.REST_CALL_ERROR;
			}
		}
		
		// A null stored driver throws here, lands in the generic handler, logs the slot out and
		// returns REST_CALL_ERROR.
		try {
			// Example: account id 7 and driver id 42 give /v1/configuration/7/42.
			String url = "/v1/configuration/" + String.valueOf(driver.getAccountId()) + "/" +
					String.valueOf(driver.getDriverId());

			HttpHeaders requestHeaders = new HttpHeaders();
			HttpEntity<Object> entity = new HttpEntity<Object>(requestHeaders);

			ResponseEntity<DriverConfiguration> response = restTemplate.exchange(url, HttpMethod.GET, entity, DriverConfiguration.class);
			DriverConfiguration userConfigurationResponse = response.getBody();

			ArrayList<DriverTimezone> timezones = userConfigurationResponse.getTimezones();
			// A null or empty timezone list returns REST_CONFIG_NO_TIMEZONE and nothing is saved.
			if (timezones != null && timezones.size() != 0) {
				// Tag the configuration with the current driver's id before saving it
				userConfigurationResponse.setDriverId(userSessionPersistence.getAuthenticatedDriver(isCoDriver).getDriverId());
				// Saved through ActiveDrivers rather than through the persistence interface, with
				// the caller's overwriteConfiguration flag passed on unchanged.
				ActiveDrivers.getInstance().saveDriverConfiguration(userConfigurationResponse, isCoDriver, overwriteConfiguration);
				FMLogger.getInstance().info("Saving driver configuration: " + userConfigurationResponse.toString());
			}else{
				// No timezone configured is a problem
				logger.error("Timezone has not been set for driverId " + driver.getDriverId());
				return RestService.REST_CONFIG_NO_TIMEZONE;
			}
		}catch (final HttpUnauthorizedException e) {
			logger.error("Unauthorized config request");
			return RestService.REST_CALL_UNAUTHORIZED;
		} catch (final HttpBadRequestException e) {
			logger.error("Bad get configuration request");
			return RestService.REST_CALL_BAD_REQUEST;
		} catch (final HttpNotFoundException e) {
			logger.error("Get configuration endpoint not found");
			return RestService.REST_CALL_ERROR;
		} catch (final HttpInternalServerErrorException e) {
			logger.error("Internal server error on configuration request");
			return RestService.REST_CALL_ERROR;
		}  catch(ResourceAccessException e) {
			logger.error("Resource access exception on config request");
			return RestService.REST_CALL_ERROR;
		} catch (final HttpUpgradeException e) {
			logger.error("Upgrade required");
			return RestService.REST_CALL_UPGRADE;
		} catch (final Exception e) {
			logger.error(context.getString(R.string.rest_unknown_exception_message), e);
			// Failure. Indicate that the user is logged out
			userSessionPersistence.logout(isCoDriver);
			return RestService.REST_CALL_ERROR;
		}
		// Reached only after the configuration was saved.
		return RestService.REST_CALL_SUCCESS;
	}
}
