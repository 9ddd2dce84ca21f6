/*
 * Contract for the stored session: authenticated driver and co-driver records, their
 * configuration, a paired device address, log upload timing and flags for one-off prompts. The
 * boolean isCoDriver argument selects which of the two driver slots a call reads or writes. Prompt
 * flags for the video tutorial, trailer references and pending data are kept per driver id.
 */
package com.briratro.redbull.rest.service;

import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;

public interface ISessionDriverPersistence {
	/**
	 * Header name constant for the session token.
	 */
	public static final String X_AUTH_TOKEN = "X-Auth-Token";

	public boolean isDriverAuthenticated(boolean isCoDriver);
	
	public Driver getAuthenticatedDriver(boolean isCodriver);

	public void saveDriverConfiguration(DriverConfiguration driverConfiguration, boolean isCoDriver, boolean overwriteConfiguration);

	public void saveAuthenticatedDriver(Driver driver, boolean isCoDriver);
	
	public void setPairedDevice(String pairedDeviceAddress);

	public void logout(boolean isCoDriver);
	
	public void setLastLogUploadTime(long lastUpload);
	
	public long getLastLogUploadTime();
	
	public boolean isLogUploadRequired();
	
	public void setLogUploadRequired(boolean required);

	public boolean isDashboardBluetoothPromptShown();

	public void setShowDashboardBluetoothPrompt(boolean show);
	
	public boolean isTimeWarningPromptShown();
	
	public void setShowTimeWarningPrompt(boolean show);
	
	public boolean isVideoTutorialPromptShown(int driverId);
	
	public void setVideoTutorialPrompt(boolean shown, int driverId);
	
	public boolean isTrailerReferencesPromptShown(int driverId);
	
	public void setTrailerReferencesPrompt(boolean shown, int driverId);
	
	public boolean isPendingDataPromptShown(int driverId);
	
	public void setPendingDataPrompt(boolean shown, int driverId);

	public void setDeviceAdminActive(boolean active);

}
