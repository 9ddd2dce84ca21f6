/*
 * Answers REST calls locally with canned responses or thrown HTTP exceptions, so the rest of the
 * app can be exercised without a server. The overridden exchange matches the URL template, and for
 * two endpoints the HTTP method, then hands off to one test method per endpoint. Each test method
 * reads boolean flags in TestAPIConstants in a fixed order, and the first true flag decides the
 * outcome: a success flag builds a ResponseEntity, and an error flag throws the matching
 * exception. If no flag is true, or no URL rule matches, the caller gets null. The only shared
 * state is those static flags and, for login, the driver state held by ActiveDrivers.
 */
package com.briratro.redbull.rest.service;

import android.util.Log;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.TestAPIConstants;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.DriverResponse;
import com.briratro.redbull.rest.model.GetAmazonKeyResponse;
import com.briratro.redbull.rest.model.GetAmazonSignedStringResponse;
import com.briratro.redbull.rest.model.GetDbUtcTimeResponse;
import com.briratro.redbull.rest.model.GetInspectionResponse;
import com.briratro.redbull.rest.model.GetStatusChangesResponse;
import com.briratro.redbull.rest.model.GetVehiclesResponse;
import com.briratro.redbull.rest.model.StatusChangeResponse;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Only the exchange overload taking a response Class and varargs URI variables is overridden, so
 * other inherited RestTemplate methods keep their normal network behaviour.
 */
public class TestRestTemplate extends RestTemplate {
	
	/**
	 * Tag used only by the Log.d calls in testStatusChangeUpload.
	 */
	private static String LOG_TAG = "API_TEST";
	
	/**
	 * Uses RestTemplate's default setup; the overridden exchange never uses the resulting request
	 * factory.
	 */
	public TestRestTemplate() {
		super();
	}

	/**
	 * Passes both arguments straight to RestTemplate; they affect only inherited methods, because
	 * the overridden exchange never calls super.
	 */
	public TestRestTemplate(boolean bufferRequestBody,
			ClientHttpRequestFactory requestFactory) {
		super(bufferRequestBody, requestFactory);
	}

	/**
	 * The branches are tested top to bottom and the first match wins. Some use exact equality and
	 * others use contains, so order matters: a URL containing "/v1/items" is routed to dropped
	 * items before any vehicle rule is checked. The raw url string is matched as given, and
	 * uriVariables, requestEntity and responseType are ignored. Because generics are erased, the
	 * (T) casts in the test methods are unchecked. If the caller's responseType differs from the
	 * object built, the ClassCastException appears at the caller's use site, not here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> ResponseEntity<T> exchange(String url, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType,
			Object... uriVariables) throws RestClientException {
		// Stays null when no rule matches, or when an inspection or status change URL arrives with
		// a method other than GET or POST.
		ResponseEntity<T> response = null;
		//SYSTEM CALLS
		if(url.equals("/v1/system/dbtime")) {
			response = testServerTime();
		} else if(url.equals("/v1/pushnotification/register")) {
			response = testPushRegistration();
		} 
		//ITEM CALLS
		else if(url.contains("/v1/items")) {
			response = testDroppedItems();
		} 
		//VEHICLE CALLS
		else if(url.contains("/v1/vehicles/")) {
			response = testVehicleLookup();
		} else if(url.contains("/v2/vehicles/")) {
			response = testVehicleList();
		} 
		//LOGIN CALL
		else if(url.equals("/v1/login")) {
			// If ActiveDrivers already reports a driver, a second login is answered with the
			// co-driver fixture instead of the primary driver.
			Driver loggedInDriver = ActiveDrivers.init(RedbullApplication.getAppContext()).getDriverInfo();
			if(loggedInDriver!=null) {
				response = testCoDriverLogin();
			} else {
				response = testLogin();
			}
			
		}
		//CONFIGURATION CALLS
		else if(url.contains("/v1/configuration")) {
			response = testConfiguration();
		}  
		//ASSIGNMENT CALLS 
		else if(url.contains("/v1/assignments")) {
			response = testAssignmentUpload();
		} 
		//INSPECTION CALLS 
		else if(url.contains("/v1/inspections")) {
			// GET serves the download fixture and POST the upload fixture. Any other method leaves
			// response null.
			if(method.equals(HttpMethod.GET)) {
				response = testInspectionDownload();
			} else if(method.equals(HttpMethod.POST)){
				response = testInspectionUpload();
			}
		} 
		//STATUS CHANGE CALLS
		else if(url.contains("/v1/hosstatuschanges")) {
			// Same GET/POST split as inspections, with null for other methods.
			if(method.equals(HttpMethod.GET)) {
				response = testStatusChangeDownload();
			} else if(method.equals(HttpMethod.POST)){
				response = testStatusChangeUpload();
			}
		} 
		//AMAZON KEY
		else if(url.equals("/v1/amazon/key")) {
			response = testAmazonKey();
		} 
		//AMAZON SIGNED URL
		else if(url.equals("/v1/amazon/sign/")) {
			response = testAmazonSign();
		}
		
		return response;
	}
	
	/**********************************
	 * SYSTEM
	 **********************************/
	
	/**
	 * Tests the dbtime call
	 */
	public <T> ResponseEntity<T> testServerTime() {
		// The flags are read in order, so if serverTimeSuccess and an error flag are both true,
		// success wins. If every flag is false, null is returned.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.serverTimeSuccess) {
			//Return the current time
			GetDbUtcTimeResponse res = new GetDbUtcTimeResponse();
			// Uses the current UTC instant, so the reported server time matches the device clock
			// at the moment of the call.
			DateTime currentTime = new DateTime(DateTimeZone.UTC);
			res.setDbUtcTime(currentTime);
			response = new ResponseEntity<>((T)res, HttpStatus.OK);
		} else if(TestAPIConstants.serverTimeUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.serverTimeUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.serverTimeInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.serverTimeBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.serverTimeNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.serverTimeResourceAccessException) {
			// ResourceAccessException is the type RestTemplate uses for I/O failures. The empty
			// message separates it from the "No peer certificate" variant thrown by login and
			// configuration.
			throw new ResourceAccessException("");
		} 
		return response;
	}
	
	/**********************************
	 * VEHICLES
	 **********************************/
		
	/**
	 * Tests the vehicle lookup call
	 */
	@SuppressWarnings("unchecked")
	public <T> ResponseEntity<T> testVehicleLookup() {
		// Same flag order as the other test methods. A success returns a list of size 1, and null
		// is returned when no flag is set.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.vehicleLookupSuccess) {
			//Returns a single empty vehicle
			GetVehiclesResponse res = new GetVehiclesResponse();
			ArrayList<Vehicle> vehicles = new ArrayList<>();
			// A default-constructed Vehicle, so every field holds whatever the Vehicle constructor
			// leaves.
			vehicles.add(new Vehicle());
			res.setVehicles(vehicles);
			response = new ResponseEntity<>((T)res, HttpStatus.OK);
		} else if(TestAPIConstants.vehicleLookupUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.vehicleLookupUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.vehicleLookupInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.vehicleLookupBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.vehicleLookupNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.vehicleLookupResourceAccessException) {
			throw new ResourceAccessException("");
		} 
		return response;
	}

	/**
	 * Tests the vehicle list call
	 */
	@SuppressWarnings("unchecked")
	public <T> ResponseEntity<T> testVehicleList() {
		// Produces the same single-vehicle body as the lookup fixture, but it is driven by its own
		// vehicleList* flags, so the two endpoints can fail independently.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.vehicleListSuccess) {
			//Returns a single empty vehicle
			GetVehiclesResponse res = new GetVehiclesResponse();
			ArrayList<Vehicle> vehicles = new ArrayList<>();
			vehicles.add(new Vehicle());
			res.setVehicles(vehicles);
			response = new ResponseEntity<>((T)res, HttpStatus.OK);
		} else if(TestAPIConstants.vehicleListUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.vehicleListUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.vehicleListInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.vehicleListBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.vehicleListNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.vehicleListResourceAccessException) {
			throw new ResourceAccessException("");
		} 
		return response;
	}

	/**********************************
	 * PUSH 
	 **********************************/
	
	/**
	 * Tests the response from the push registration call
	 */
	public <T> ResponseEntity<T> testPushRegistration() {
		ResponseEntity<T> response = null;
		if(TestAPIConstants.pushRegistrationSuccess) {
			// A 200 with no body and no headers, so callers must not expect a payload from
			// registration.
			response = new ResponseEntity<>(HttpStatus.OK);
		} else if(TestAPIConstants.pushRegistrationUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.pushRegistrationUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.pushRegistrationInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.pushRegistrationBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.pushRegistrationNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.pushRegistrationResourceAccessException) {
			throw new ResourceAccessException("");
		}
		return response;
	}

	/**********************************
	 * DROPPED ITEMS
	 **********************************/

	/**
	 * Tests the response from the dropped items call
	 */
	public <T> ResponseEntity<T> testDroppedItems() {
		// The unauthorised flag is checked before the upgrade flag here, the reverse of most other
		// methods, so it wins when both are set.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.droppedSuccess) {
			// Body-less 200, like push registration.
			response = new ResponseEntity<>(HttpStatus.OK);
		} else if(TestAPIConstants.droppedUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.droppedUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.droppedInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.droppedBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.droppedNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.droppedResourceAccessException) {
			throw new ResourceAccessException("");
		} 
		return response;
	}
	
	
	/**********************************
	 * ASSIGNMENT
	 **********************************/	
		
		/**
		 * Tests the upload of assignment drivers
		 */
		public <T> ResponseEntity<T> testAssignmentUpload() {
			// Upgrade and inactive-user outcomes arrive as 200 responses whose headers carry the
			// state, not as exceptions. No flag in this method throws HttpUpgradeException.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.assignmentSuccess) {
				HttpHeaders headers = new HttpHeaders();
		 		// Both headers are always present and hold "true" or "false" strings. The success
		 		// case sends active=true and upgrade=false.
		 		headers.add("X-Token-Active", "true");
		 		headers.add("X-Upgrade-Required", "false");
		 		response = new ResponseEntity<>(headers, HttpStatus.OK);
			} else if(TestAPIConstants.assignmentSuccessUpgradeRequired) {
				HttpHeaders headers = new HttpHeaders();
		 		headers.add("X-Token-Active", "true");
		 		// Success that still signals an upgrade: the token stays active and the upgrade
		 		// header flips to "true".
		 		headers.add("X-Upgrade-Required", "true");
		 		response = new ResponseEntity<>(headers, HttpStatus.OK);
			} else if(TestAPIConstants.assignmentSuccessUserInactive) {
				HttpHeaders headers = new HttpHeaders();
		 		// Success for an inactive user: the token header is "false" and no upgrade is
		 		// flagged.
		 		headers.add("X-Token-Active", "false");
		 		headers.add("X-Upgrade-Required", "false");
		 		response = new ResponseEntity<>(headers, HttpStatus.OK);
			} else if(TestAPIConstants.assignmentUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.assignmentInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.assignmentBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.assignmentNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.assignmentResourceAccessException) {
				throw new ResourceAccessException("");
			}
			return response;
		}
	
	/**********************************
	 * INSPECTIONS
	 **********************************/

	/**
	 * Tests the download of inspections
	 */
	@SuppressWarnings("unchecked")
	public <T> ResponseEntity<T> testInspectionDownload() {
		// A success returns an empty inspection list plus a last-updated header. An empty body is
		// a valid download result.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.inspectionDownloadSuccess) {
			HttpHeaders headers = new HttpHeaders();
			DateTime currentTime = new DateTime(DateTimeZone.UTC);
			// The header value is the current UTC time as decimal epoch milliseconds, so each call
			// advances it and a client storing it gets a fresh sync point.
			headers.add("X-Last-Updated", String.valueOf(currentTime.getMillis()));
	 		GetInspectionResponse res = new GetInspectionResponse();
			ArrayList<Inspection> inspections = new ArrayList<>();
			res.setInspections(inspections);
	 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
		} else if(TestAPIConstants.inspectionDownloadUpgradeRequired) {
			throw new HttpUpgradeException();
		} else if(TestAPIConstants.inspectionDownloadUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.inspectionDownloadInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.inspectionDownloadBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.inspectionDownloadNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.inspectioneDownloadResourceAccessException) {
			throw new ResourceAccessException("");
		}
		return response;
	}
	
	/**
	 * Tests the response from uploading an inspection
	 */
	public <T> ResponseEntity<T> testInspectionUpload() {
		// Uses the same three header combinations as the assignment upload. The upgrade and
		// inactive-user states come back as 200s with no body.
		ResponseEntity<T> response = null;
		if(TestAPIConstants.inspectionUploadSuccess) {
			HttpHeaders headers = new HttpHeaders();
	 		headers.add("X-Token-Active", "true");
	 		headers.add("X-Upgrade-Required", "false");
	 		response = new ResponseEntity<>(headers, HttpStatus.OK);
		} else if(TestAPIConstants.inspectionUploadSuccessUpgradeRequired) {
			HttpHeaders headers = new HttpHeaders();
	 		headers.add("X-Token-Active", "true");
	 		headers.add("X-Upgrade-Required", "true");
	 		response = new ResponseEntity<>(headers, HttpStatus.OK);
		} else if(TestAPIConstants.inspectionUploadSuccessUserInactive) {
			HttpHeaders headers = new HttpHeaders();
	 		headers.add("X-Token-Active", "false");
	 		headers.add("X-Upgrade-Required", "false");
	 		response = new ResponseEntity<>(headers, HttpStatus.OK);
		} else if(TestAPIConstants.inspectionUploadUnauthorised) {
			throw new HttpUnauthorizedException();
		} else if(TestAPIConstants.inspectionUploadInternalServerError) {
			throw new HttpInternalServerErrorException();
		} else if(TestAPIConstants.inspectionUploadBadRequest) {
			throw new HttpBadRequestException();
		} else if(TestAPIConstants.inspectionUploadNotFound) {
			throw new HttpNotFoundException();
		} else if(TestAPIConstants.inspectionUploadResourceAccessException) {
			throw new ResourceAccessException("");
		}
		return response;
	}
	
	/**********************************
	 * LOGIN
	 **********************************/
		
		/**
		 * Tests the response from logging in
		 */
		public <T> ResponseEntity<T> testLogin() {
			// The fixture uses 999 for the driver id, account id, auth token and auth header, and
			// the configuration fixture reuses driver id 999.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.loginSuccess) {
				//Creates a driver response 
				DriverResponse res = new DriverResponse();
				Driver dr = new Driver();
				dr.setDriverFirstname("Alex");
				dr.setDriverLastname("Sample");
				dr.setDriverId(999);
				dr.setAccountId(999);
				dr.setAuthToken("999");
				dr.setUserName("driver@mail.example");
				dr.setAuthHeader("999");
				res.setUser(dr);
				response = new ResponseEntity<>((T)res, HttpStatus.OK);
			} else if(TestAPIConstants.loginUpgradeRequired) {
				throw new HttpUpgradeException();
			} else if(TestAPIConstants.loginUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.loginInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.loginBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.loginNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.loginResourceAccessException) {
				throw new ResourceAccessException("");
			} else if(TestAPIConstants.loginSslException) {
				throw new ResourceAccessException("No peer certificate");
			}
			return response;
		}
		
		/**
		 * Tests the response from logging in as a co-driver
		 */
		public <T> ResponseEntity<T> testCoDriverLogin() {
			// The co-driver fixture uses 888 for every id and token, so its data stays
			// distinguishable from the primary driver's 999 values.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.loginCoDriverSuccess) {
				//Creates a driver response 
				DriverResponse res = new DriverResponse();
				Driver dr = new Driver();
				dr.setDriverFirstname("Jamie");
				dr.setDriverLastname("Example");
				dr.setDriverId(888);
				dr.setAccountId(888);
				dr.setAuthToken("888");
				dr.setUserName("codriver@mail.example");
				dr.setAuthHeader("888");
				res.setUser(dr);
				response = new ResponseEntity<>((T)res, HttpStatus.OK);
			} else if(TestAPIConstants.loginCoDriverUpgradeRequired) {
				throw new HttpUpgradeException();
			} else if(TestAPIConstants.loginCoDriverUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.loginCoDriverInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.loginCoDriverBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.loginCoDriverNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.loginCoDriverResourceAccessException) {
				throw new ResourceAccessException("");
			} else if(TestAPIConstants.loginCoDriverSslException) {
				throw new ResourceAccessException("No peer certificate");
			}
			return response;
		}

	/**********************************
	 * CONFIG
	 **********************************/
	
		/**
		 * Tests the response from the configuration call
		 */
		public <T> ResponseEntity<T> testConfiguration() {
			// A success returns a DriverConfiguration with exactly one timezone entry and a detail
			// object whose driver id, 999L, matches the primary login fixture.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.configSuccess) {
				DriverConfiguration driverConfiguration = new DriverConfiguration();
				
				//Build the mock config
				DriverConfigurationDetail configDet = new DriverConfigurationDetail();
				// The timezone list is attached to the outer configuration, while the per-driver
				// settings go into the separate detail object set below.
				ArrayList<DriverTimezone> timezones = new ArrayList<>();
				DriverTimezone dtz = new DriverTimezone();
				dtz.setDriverId(999L);
				dtz.setTimezoneId(26);
				dtz.setTimezoneName("Europe/London");
				dtz.setTimezoneDisplay("GMT Standard Time");
				dtz.setDst(true);
				timezones.add(dtz);
				driverConfiguration.setTimezones(timezones);
				configDet.setDriverId(999L);
				configDet.setTimezoneId(16);
				configDet.setS3Bucket("da-log-upload");
				configDet.setCountryCode(1);
				configDet.setDistanceUnits(1);
				configDet.setRuleSet(1);
				configDet.setUsDotNumber(999);
				configDet.setCarrierName("xyz");
				configDet.setRuleCycle(7);
				configDet.setStartHour(0);
				configDet.setStartMin(0);
				configDet.setCommodity("Biscuits");
				configDet.setDemoMode(false);
				configDet.setCarrierHomeTerminal("Kilkenny");
				configDet.setDisableHosWarnings(false);
				configDet.setTrailerNumber("999");
				configDet.setPairedIMEI(0L);
				driverConfiguration.setConfiguration(configDet);
				response = new ResponseEntity<>((T)driverConfiguration, HttpStatus.OK);
			} else if(TestAPIConstants.configUnauthorised) {
	    		throw new HttpUnauthorizedException();
	    	} else if(TestAPIConstants.configUpgradeRequired) {
	    		throw new HttpUpgradeException();
	    	} else if(TestAPIConstants.configInternalServerError) {
	    		throw new HttpInternalServerErrorException();
	    	} else if(TestAPIConstants.configBadRequest) {
	    		throw new HttpBadRequestException();
	    	} else if(TestAPIConstants.configNotFound) {
	    		throw new HttpNotFoundException();
	    	} else if(TestAPIConstants.configResourceAccessException) {
	    		throw new ResourceAccessException("");
	    	} else if(TestAPIConstants.configSslException) {
	    		throw new ResourceAccessException("No peer certificate");
	    	}
			return response;
		}
		
	/**********************************
	 * STATUS
	 **********************************/
		
		/**
		 * Tests the response from downloading status changes
		 */
		public <T> ResponseEntity<T> testStatusChangeDownload() {
			// A success returns an empty status change list with a last-updated header, mirroring
			// the inspection download.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.statusChangeDownloadSuccess) {
				HttpHeaders headers = new HttpHeaders();
				DateTime currentTime = new DateTime(DateTimeZone.UTC);
				// Epoch milliseconds of the current instant, as in the inspection download.
				headers.add("X-Last-Updated", String.valueOf(currentTime.getMillis()));
		 		GetStatusChangesResponse res = new GetStatusChangesResponse();
				ArrayList<StatusChange> inspections = new ArrayList<>();
				res.setStatusChanges(inspections);
		 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
			} else if(TestAPIConstants.statusChangeDownloadUpgradeRequired) {
				throw new HttpUpgradeException();
			} else if(TestAPIConstants.statusChangeDownloadUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.statusChangeDownloadInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.statusChangeDownloadBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.statusChangeDownloadNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.statusChangeDownloadResourceAccessException) {
				throw new ResourceAccessException("");
			}
			return response;
		}

		/**
		 * Tests the response from uploading status changes
		 */
		public <T> ResponseEntity<T> testStatusChangeUpload() {
			// All three success cases return a body as well as headers, unlike the inspection and
			// assignment uploads, which return headers only.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.statusChangeUploadSuccess) {
				HttpHeaders headers = new HttpHeaders();
		 		headers.add("X-Token-Active", "true");
		 		headers.add("X-Upgrade-Required", "false");
		 		StatusChangeResponse res = new StatusChangeResponse();
		 		// The guid is the current epoch milliseconds as a string. It differs between calls
		 		// made in different milliseconds, and two calls in the same millisecond get the
		 		// same value.
		 		res.setGuid(String.valueOf(new DateTime().getMillis()));
		 		res.setAddress("API Test Address");
		 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
		 		// Every branch logs under LOG_TAG before returning or throwing, so the chosen
		 		// outcome shows in logcat.
		 		Log.d(LOG_TAG, "StatusChange upload success");
			} else if(TestAPIConstants.statusChangeUploadSuccessUpgradeRequired) {
				HttpHeaders headers = new HttpHeaders();
		 		headers.add("X-Token-Active", "true");
		 		// Same body as the plain success case; only the upgrade header changes, to "true".
		 		headers.add("X-Upgrade-Required", "true");
		 		StatusChangeResponse res = new StatusChangeResponse();
		 		res.setGuid(String.valueOf(new DateTime().getMillis()));
		 		res.setAddress("API Test Address");
		 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
		 		Log.d(LOG_TAG, "StatusChange upgrade required");
			} else if(TestAPIConstants.statusChangeUploadSuccessUserInactive) {
				HttpHeaders headers = new HttpHeaders();
		 		// Token header is "false" while the body is still returned.
		 		headers.add("X-Token-Active", "false");
		 		headers.add("X-Upgrade-Required", "false");
		 		StatusChangeResponse res = new StatusChangeResponse();
		 		res.setGuid(String.valueOf(new DateTime().getMillis()));
		 		res.setAddress("API Test Address");
		 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
		 		Log.d(LOG_TAG, "StatusChange upload token inactive");
			} else if(TestAPIConstants.statusChangeUploadUnauthorised) {
				Log.d(LOG_TAG, "StatusChange upload unauthorised");
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.statusChangeUploadInternalServerError) {
				Log.d(LOG_TAG, "StatusChange upload internal server error");
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.statusChangeUploadBadRequest) {
				Log.d(LOG_TAG, "StatusChange upload bad request");
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.statusChangeUploadNotFound) {
				Log.d(LOG_TAG, "StatusChange upload endpoint not found");
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.statusChangeUploadResourceAccessException) {
				Log.d(LOG_TAG, "StatusChange upload resource access exception");
				throw new ResourceAccessException("");
			}
			return response;
		}
	
	/**********************************
	 * AMAZON
	 **********************************/
		
		/**
		 * Tests the response from calling for the Amazon key
		 */
		public <T> ResponseEntity<T> testAmazonKey() {
			// A success returns a fixed key plus a last-updated header built the same way as the
			// download fixtures.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.keySuccess) {
				HttpHeaders headers = new HttpHeaders();
				DateTime currentTime = new DateTime(DateTimeZone.UTC);
				// Current UTC epoch milliseconds, matching the format of the other X-Last-Updated
				// headers.
				headers.add("X-Last-Updated", String.valueOf(currentTime.getMillis()));
		 		// A fixed placeholder string is returned as the key.
		 		GetAmazonKeyResponse res = new GetAmazonKeyResponse();
				res.setKey("API Test Key");
		 		response = new ResponseEntity<>((T)res, headers, HttpStatus.OK);
			} else if(TestAPIConstants.keyUpgradeRequired) {
				throw new HttpUpgradeException();
			} else if(TestAPIConstants.keyUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.keyInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.keyBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.keyNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.keyResourceAccessException) {
				throw new ResourceAccessException("");
			}
			return response;
		}

		/**
		 * Tests the response from calling for the Amazon signed URL
		 */
		public <T> ResponseEntity<T> testAmazonSign() {
			// A success returns only a body and no headers, unlike the key call.
			ResponseEntity<T> response = null;
			if(TestAPIConstants.signSuccess) {
				GetAmazonSignedStringResponse res = new GetAmazonSignedStringResponse();
				// A fixed literal stands in the signed URL field. Callers get no usable URL, only
				// a non-null string.
				res.setSignedUrl(new String("Signature"));
		 		response = new ResponseEntity<>((T)res, HttpStatus.OK);
			} else if(TestAPIConstants.signUpgradeRequired) {
				throw new HttpUpgradeException();
			} else if(TestAPIConstants.signUnauthorised) {
				throw new HttpUnauthorizedException();
			} else if(TestAPIConstants.signInternalServerError) {
				throw new HttpInternalServerErrorException();
			} else if(TestAPIConstants.signBadRequest) {
				throw new HttpBadRequestException();
			} else if(TestAPIConstants.signNotFound) {
				throw new HttpNotFoundException();
			} else if(TestAPIConstants.signResourceAccessException) {
				throw new ResourceAccessException("");
			}
			return response;
		}

}
