/*
 * Keeps the logged-in driver and co-driver, stored as JSON, in one private SharedPreferences file,
 * together with flags and timestamps for prompts, log uploads, the paired device and device admin
 * state. A single instance is built by init with a Context, which reads both drivers back into
 * memory, and getInstance throws until init has run. Driver state lives in two fields that mirror
 * the preferences. Saving a driver that has an auth token writes both the preferences and the
 * driver database, and a driver without one triggers logout instead. Configuration saves go to the
 * configuration database and merge into any stored configuration unless overwrite is requested.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.briratro.redbull.database.DriverDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.google.gson.Gson;

import java.sql.SQLException;

import org.springframework.util.StringUtils;

/**
 * This class keeps all of the driver and settings related variables 
 * and activities in one place.  The main purpose is to enable a way
 * of persisting data between application lifecycles on the device.  
 *
 */
public class SessionDriverPersistence implements ISessionDriverPersistence {
    /**
     * Keys inside the preferences file named by SHARED_PREFERENCES_KEY; DRIVER_KEY and
     * CODRIVER_KEY hold the Gson JSON of a Driver.
     */
    public static final String DRIVER_KEY = "SessionDriverPersistence.DRIVER_KEY";
    public static final String CODRIVER_KEY = "SessionDriverPersistence.CODRIVER_KEY";
    public static final String LOG_UPLOAD_REQUIRED_KEY = "SessionDriverPersistence.LOG_UPLOAD_REQUIRED_KEY";
    public static final String SHARED_PREFERENCES_KEY = "SessionDriverPersistence.SHARED_PREFERENCES_KEY";
    public static final String PAIRED_DEVICE_KEY = "SessionDriverPersistence.PAIRED_DEVICE_KEY";
    public static final String DEVICE_ADMIN_ACTIVE = "SessionDriverPersistence.DEVICE_ADMIN_ACTIVE";
    public static final String LAST_LOG_UPLOAD_TIME = "SessionDriverPersistence.LAST_LOG_UPLOAD_TIME";

    public static final String DASHBOARD_BLUETOOTH_PROMPT = "SessionDriverPersistence.DASHBOARD_BLUETOOTH_PROMPT";
    public static final String TIME_WARNING_PROMPT = "SessionDriverPersistence.TIME_WARNING_PROMPT";
    /**
     * These three are prefixes with the driver id appended, so driver 42 reads and writes a key
     * ending in 42 and each driver keeps its own prompt flag.
     */
    public static final String DRIVER_TRAILER_REF_PROMPT = "SessionDriverPersistence.DRIVER_TRAILER_REF_PROMPT";
    public static final String DRIVER_PENDING_DATA_PROMPT = "SessionDriverPersistence.DRIVER_PENDING_DATA_PROMPT";
    public static final String DRIVER_VIDEO_TUTORIAL_PROMPT = "SessionDriverPersistence.DRIVER_VIDEO_TUTORIAL_PROMPT";

    /**
     * Process-wide singleton, set once by init; both init and getInstance hold the class lock
     * while they touch it.
     */
    private static SessionDriverPersistence instance = null;

    /**
     * In-memory copies of the stored drivers, null when nothing is stored or after logout; the
     * getters read these fields, not the preferences.
     */
    private Driver loggedInDriver = null;
    private Driver loggedInCoDriver = null;
    /**
     * Built by RestService.createGson, so the stored JSON uses the same serialisation settings as
     * the REST layer.
     */
    private Gson gson;
    private Context context;

    private SessionDriverPersistence(Context context) {
        this.context = context;
        gson = RestService.createGson();
        // loadDrivers parses with gson, so gson has to be assigned before this call.
        loadDrivers();
    }

    /**
     * Only the first call's Context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized SessionDriverPersistence init(Context context) {
        if (instance == null) {
            instance = new SessionDriverPersistence(context);
            FMLogger.getInstance().info("SessionDriverPersistence initialised...");
        }

        return instance;
    }

    public static synchronized SessionDriverPersistence getInstance() {
        if(instance == null) {
            throw new IllegalStateException(
                    "SessionDriverPersistence: call init() first");
        }
        return instance;
    }

    /**
     * Every read and write in this class opens the same private file by name; it is protected so a
     * subclass can supply another store.
     */
    protected SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences( SHARED_PREFERENCES_KEY,
                Context.MODE_PRIVATE);
    }

    private void loadDrivers() {
        SharedPreferences sharedPref = getSharedPreferences();

        // A missing key yields the empty default, which hasText treats as absent, so the field is
        // set to null rather than parsing empty JSON.
        String driverJson = sharedPref.getString( DRIVER_KEY, "");
        String codriverJson = sharedPref.getString( CODRIVER_KEY, "");
        if(StringUtils.hasText(codriverJson)) {
            loggedInCoDriver = gson.fromJson(codriverJson, Driver.class);
        } else {
            loggedInCoDriver = null;
        }
        if(StringUtils.hasText(driverJson)) {
            loggedInDriver = gson.fromJson(driverJson, Driver.class);
        } else {
            loggedInDriver = null;
        }
    }

    /**
     * A driver counts as authenticated only when it is non-null and hasAuthToken returns true.
     */
    private boolean isDriverAuthenticated(Driver driver) {
        return driver != null && driver.hasAuthToken();
    }

    /**
     * Check if the driver is authenticated
     * @param isCoDriver
     * @return true if authenticated, false otherwise
     */
    @Override
    public boolean isDriverAuthenticated(boolean isCoDriver) {
        return isCoDriver ? isDriverAuthenticated(loggedInCoDriver) : isDriverAuthenticated(loggedInDriver);
    }

    /**
     * Get the authenticated driver or codriver
     * @param isCoDriver
     * @return loggedInCoDriver if isCoDriver, otherwise loggedInDriver
     */
    @Override
    public Driver getAuthenticatedDriver(boolean isCoDriver) {
        return isCoDriver ? loggedInCoDriver : loggedInDriver;
    }

    /**
     * Save authenticated driver if it has an auth token, then save it
     * to the db; otherwise log the driver out
     * @param loggedInDriver
     */
    @Override
    public void saveAuthenticatedDriver(Driver loggedInDriver, boolean isCoDriver) {
        // A null or tokenless driver clears the stored state instead; for the main driver that
        // also clears the co-driver.
        if (!isDriverAuthenticated(loggedInDriver)) {
            logout(isCoDriver);
        } else {
            String driverJson = gson.toJson(loggedInDriver);
            SharedPreferences sharedPref = getSharedPreferences();
            SharedPreferences.Editor editor = sharedPref.edit();
            if (isCoDriver) {
                editor.putString(CODRIVER_KEY, driverJson);
                this.loggedInCoDriver = loggedInDriver;
                // Tags crash reports with the driver's id so reports can be tied to who was logged
                // in.
                Crashlytics.setString("CoDriverId", String.valueOf(loggedInDriver.getDriverId()));
            } else {
                editor.putString(DRIVER_KEY, driverJson);
                this.loggedInDriver = loggedInDriver;
                Crashlytics.setString("DriverId", String.valueOf(loggedInDriver.getDriverId()));
            }
            // commit writes synchronously, so the preferences are on disk before the database save
            // runs.
            editor.commit();

            try {
                // A database failure is only logged; the preferences and the in-memory field are
                // already updated and stay that way.
                DriverDbService.getInstance().saveDriver(loggedInDriver);
            } catch (SQLException e) {
                FMLogger.getInstance().error("SessionDriverPersistence: Failed to save Driver to database");
            }

        }
    }

    @Override
    public void logout(boolean isCoDriver) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Logging out the co-driver touches only its own key, while logging out the main driver
        // removes both drivers.
        if (isCoDriver) {
            editor.remove(CODRIVER_KEY);
            this.loggedInCoDriver = null;
        } else {
            editor.remove(CODRIVER_KEY);
            editor.remove(DRIVER_KEY);
            this.loggedInDriver = null;
            this.loggedInCoDriver = null;
        }
        // apply writes in the background, but the fields are already null, so
        // isDriverAuthenticated reports false at once.
        editor.apply();
    }

    /**
     * Save user configuration to the database
     *
     * @param driverConfiguration - the driver configuration to save
     * @param overwriteConfiguration if true overwrite existing configuration else merge into it
     */
    @Override
    public void saveDriverConfiguration(DriverConfiguration driverConfiguration, boolean isCoDriver,
                                        boolean overwriteConfiguration) {

        // Authentication is checked on the in-memory driver chosen by isCoDriver, not on the
        // configuration's driver id; if it fails, nothing is saved and that driver is logged out.
        if (!isDriverAuthenticated(isCoDriver)) {
            logout(isCoDriver);
        } else {
            try {
                if (!overwriteConfiguration) {
                    // Looks up the stored configuration by the new configuration's driver id; when
                    // none exists, the new configuration is saved unchanged.
                    DriverConfiguration existingDriverConfig = UserConfigurationDbService.getInstance().getDriverConfiguration(driverConfiguration.getConfiguration().getDriverId());
                    if (existingDriverConfig != null) {
                        DriverConfigurationDetail existingDriverConfigDetail = existingDriverConfig.getConfiguration();
                        DriverConfigurationDetail newDriverConfigDetail = driverConfiguration.getConfiguration();

                        // Only these eight fields are copied onto the stored detail; every other
                        // stored field keeps its value.
                        existingDriverConfigDetail.setTimezoneId(newDriverConfigDetail.getTimezoneId());
                        existingDriverConfigDetail.setRuleSet(newDriverConfigDetail.getRuleSet());

                        existingDriverConfigDetail.setUsDotNumber(newDriverConfigDetail.getUsDotNumber());
                        existingDriverConfigDetail.setCarrierHomeTerminal(newDriverConfigDetail.getCarrierHomeTerminal());
                        existingDriverConfigDetail.setCarrierName(newDriverConfigDetail.getCarrierName());
                        existingDriverConfigDetail.setDemoMode(newDriverConfigDetail.isDemoMode());
                        existingDriverConfigDetail.setBusinessAddress(newDriverConfigDetail.getBusinessAddress());
                        existingDriverConfigDetail.setBusinessName(newDriverConfigDetail.getBusinessName());

                        // From here the stored object, now carrying the merged fields, is what
                        // gets saved.
                        driverConfiguration = existingDriverConfig; //Point to merged configuration instead
                    }
                }

                UserConfigurationDbService.getInstance().saveUserConfiguration(driverConfiguration);
            } catch (SQLException e) {
                FMLogger.getInstance().error("SessionDriverPersistence: Failed to save DriverConfiguration to database");
            }
        }
    }

    @Override
    public void setPairedDevice(String serialNumber) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PAIRED_DEVICE_KEY, serialNumber);
        editor.commit();
    }

    @Override
    public boolean isLogUploadRequired() {
        // Reads false when the flag has never been written.
        return getSharedPreferences().getBoolean(LOG_UPLOAD_REQUIRED_KEY, false);
    }

    @Override
    public void setLogUploadRequired(boolean logUploadRequired) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(LOG_UPLOAD_REQUIRED_KEY, logUploadRequired);
        editor.commit();
    }

    @Override
    public boolean isDashboardBluetoothPromptShown() {
        return getSharedPreferences().getBoolean( DASHBOARD_BLUETOOTH_PROMPT, false);
    }

    @Override
    public void setShowDashboardBluetoothPrompt(boolean showBluetoothPrompt) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DASHBOARD_BLUETOOTH_PROMPT, showBluetoothPrompt);
        editor.commit();
    }

    @Override
    public boolean isTimeWarningPromptShown() {
        return getSharedPreferences().getBoolean( TIME_WARNING_PROMPT, false);
    }

    @Override
    public void setShowTimeWarningPrompt(boolean showTimeWarningPrompt) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(TIME_WARNING_PROMPT, showTimeWarningPrompt);
        editor.commit();
    }
    @Override
    public boolean isTrailerReferencesPromptShown(int driverId) {
        SharedPreferences sharedPref = getSharedPreferences();
        // Defaults to true, unlike the other prompt flags, so a driver id with no stored value
        // reads as shown.
        return sharedPref.getBoolean(DRIVER_TRAILER_REF_PROMPT + driverId, true);
    }

    @Override
    public void setTrailerReferencesPrompt(boolean showPrompt, int driverId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(DRIVER_TRAILER_REF_PROMPT + driverId, showPrompt );
        editor.commit();
    }

    @Override
    public boolean isPendingDataPromptShown(int driverId) {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(DRIVER_PENDING_DATA_PROMPT + driverId, true);
    }

    @Override
    public void setPendingDataPrompt(boolean showPrompt, int driverId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(DRIVER_PENDING_DATA_PROMPT + driverId, showPrompt );
        editor.commit();
    }

    @Override
    public void setLastLogUploadTime(long lastLogUploadTime) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_LOG_UPLOAD_TIME, lastLogUploadTime);
        editor.commit();
    }

    @Override
    public long getLastLogUploadTime() {
        SharedPreferences sharedPref = getSharedPreferences();
        // Returns 0 when no upload time has been stored.
        return sharedPref.getLong(LAST_LOG_UPLOAD_TIME, 0L);
    }

    @Override
    public void setVideoTutorialPrompt(boolean hasSeenPrompt, int driverId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(DRIVER_VIDEO_TUTORIAL_PROMPT + driverId, hasSeenPrompt );
        // Uses apply, so unlike the other setters here the write finishes in the background.
        editor.apply();
    }

    @Override
    public boolean isVideoTutorialPromptShown(int driverId) {
        SharedPreferences sharedPref = getSharedPreferences();
        // Defaults to false for a driver id with no stored value.
        return sharedPref.getBoolean(DRIVER_VIDEO_TUTORIAL_PROMPT + driverId, false);
    }

    @Override
    public void setDeviceAdminActive(boolean adminActive) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(DEVICE_ADMIN_ACTIVE, adminActive);
        editor.commit();
    }
}
