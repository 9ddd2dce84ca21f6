/*
 * Declares what a status machine exposes to callers: taking in and clearing HosData, evaluating
 * driving regulations, listing allowed next status codes, building and applying StatusChange
 * records, and reporting odometer readings and whether location, GPS or ECM data are present.
 */
package com.briratro.redbull.status;

import com.briratro.redbull.model.StatusChange;

import java.util.List;

public interface IStatusMachine {
	
	void updateHosData(HosData hosData);
	void clearHosData();
	void evaluateDrivingRegulation();
	List<Integer> getAvailableStatusCodes(int currentStatusCode);
	StatusChange createStatusChange(int statusCode, int reasonId);
	boolean changeDriverStatus(int statusCodeToSet, String comment, int annotationId, boolean hasLocation, StatusChange currentStatus, boolean isNewStatus);
	void forceDiagnosticChangeStatus(boolean diagnostic);
	void clearOdometer();
	boolean hasLocationData();
	boolean isGPS();
	boolean isECM();
	double getCurrentOdometer();
	void refreshCurrentStatusCode(int statusCode, StatusChange status);
	double getCurrentDerivedOdometer();
}
