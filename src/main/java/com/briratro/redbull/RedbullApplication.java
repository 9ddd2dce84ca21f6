/*
 * Runs once per process to start the app's shared services and restore a driver session if one is
 * saved. onCreate first stores the application context in a static field, then sets up logging,
 * the REST client, the Bluetooth connector, driver and vehicle singletons, the status machine,
 * crash reporting and analytics, and registers the lifecycle handler. Next it reads the app
 * version. If a driver with an auth token and a stored configuration is cached, it reassigns that
 * driver, sets up simulator mode if needed, and starts background services. The static helpers
 * below rely on the context saved in onCreate.
 */
package com.briratro.redbull;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.utilities.NetworkUtils;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class RedbullApplication extends MultiDexApplication {

    private ActiveDrivers activeDrivers;
    private SessionDriverPersistence sessionDriverPersistence;
    private VehicleManager vehicleManager;
    /**
     * Set at the start of onCreate; getAppContext, getRobotoLight and getDeviceSerialNumber all
     * read it and see null before then.
     */
    private static Context context;
    /**
     * Stays null until the package info is read in onCreate, so an earlier getDeviceInfoString
     * call starts with the text "null".
     */
    private static String versionName = null;
    /**
     * Cache filled on the first call to getRobotoLight.
     */
    private static Typeface robotoLight = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the ActiveDrivers and VehicleManager init calls, which read this static
        // field rather than calling getApplicationContext().
        context = getApplicationContext();
        FMLogger.init(getApplicationContext());

        // Only the instance is fetched here. initialize() runs later on every path through the try
        // block, after any driver restore and simulator setup.
        RestService restService = RestService.getInstance();
        BoxConnector.init(getApplicationContext());

        // isUserCached reads this field, so it must be set before the check below.
        sessionDriverPersistence = SessionDriverPersistence.init(getApplicationContext());
        activeDrivers = ActiveDrivers.init(RedbullApplication.context);
        vehicleManager = VehicleManager.init(RedbullApplication.context);

        DriverManager.init(getApplicationContext());
        final StatusMachine statusMachine = (StatusMachine) StatusMachine.init(getApplicationContext());

        // Crashlytics
        Fabric.with(getApplicationContext(), new Crashlytics());
        FlurryAgent.init(getAppContext(), Constants.FLURRY_ANALYTICS_API_KEY_LIVE);

        initialiseStetho();

        // Register the background event listener.
        final ApplicationLifecycleHandler lifecyleHandler = new ApplicationLifecycleHandler();
        // One handler object is registered both for activity lifecycle events and for component
        // callbacks.
        registerActivityLifecycleCallbacks(lifecyleHandler);
        registerComponentCallbacks(lifecyleHandler);

        // If getPackageInfo throws, nothing after it in this block runs, so versionName stays
        // null, no driver is restored and restService.initialize() is not called; only an error is
        // logged.
        try {
            final PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;

            // Comes after versionName is set so the logged device string includes the version.
            FMLogger.getInstance().info("Starting Logbook Version " + getDeviceInfoString());
            NetworkUtils.logNetworkState(getAppContext());

            if (isUserCached()) {
                // Passes ClassConstants.DRIVER (false), so only the main driver seat is restored,
                // never the co-driver.
                if (ActiveDrivers.getInstance().assignDriver(ClassConstants.DRIVER)) {

                    // In simulator mode a simulated vehicle is assigned and the ECM data service
                    // is started before the REST client is initialized.
                    if (ActiveDrivers.getInstance().isInSimulatorMode()) {
                        VehicleManager.getInstance().assignSimulatedVehicle();

                        // If in Simulator Mode, then start the Diagnostics Service for ECM data
                        ServiceManager.startEcmDataService(getApplicationContext());
                    }

                    restService.initialize();

                    // Flags a status download before the launch services start.
                    StatusQueueManager.setDownloadRequired();
                    ServiceManager.startServicesOnAppLaunch(getApplicationContext());
                }
                else {
                    restService.initialize();
                }
            } else {
                restService.initialize();
            }
        } catch (PackageManager.NameNotFoundException e) {
            FMLogger.getInstance().error("RedbullApplication.onCreate(): could not get versionName");
            e.printStackTrace();
        }
    }

    /**
     * True only when a persisted driver exists, that driver has an auth token, and the
     * configuration database has an entry for its ID. If any of these fails, onCreate only
     * initializes the REST client.
     */
    private boolean isUserCached() {
        Driver driver = sessionDriverPersistence.getAuthenticatedDriver(ClassConstants.DRIVER);
        return driver != null && driver.hasAuthToken() && UserConfigurationDbService.getInstance().getDriverConfiguration(driver.getDriverId()) != null;
    }

    private void initialiseStetho() {
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Loads Roboto-Light.ttf from assets on the first call and returns the same object afterwards;
     * the check is not synchronized.
     */
    public static Typeface getRobotoLight() {

        if (robotoLight == null) {
            robotoLight = Typeface.createFromAsset(context.getResources().getAssets(), "Roboto-Light.ttf");
        }

        return robotoLight;
    }

    /**
     * Builds seven fields joined by semicolons with no trailing separator: version, OS name, OS
     * version, model, manufacturer, display build, then language code, e.g.
     * "2.1;Linux;3.18;ModelX;Maker;BUILD1;en".
     */
    public static String getDeviceInfoString() {

        StringBuffer sb = new StringBuffer();
        sb.append(versionName).append(";");
        sb.append(System.getProperty("os.name")).append(";");
        sb.append(System.getProperty("os.version")).append(";");
        sb.append(Build.MODEL).append(";");
        sb.append(Build.MANUFACTURER).append(";");
        sb.append(Build.DISPLAY).append(";");
        sb.append(Locale.getDefault().getLanguage());
        return sb.toString();
    }

    /**
     * Picks a prefix from the phone type: 0 (no radio) gives "WF_" plus ANDROID_ID, 1 (GSM) gives
     * "GS_" plus the device ID, and 2 (CDMA) gives "CD_" plus the device ID. Any other type
     * returns the bare device ID. A null device ID becomes "GS_null" or "CD_null" through string
     * concatenation, or null itself in the last case.
     */
    public static String getDeviceSerialNumber() {

        String devSerial;
        String wifiDevSerial;
        TelephonyManager tManager = (TelephonyManager) RedbullApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = tManager.getDeviceId();
        String androidId = Settings.Secure.getString(RedbullApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // no phone radio (tablet)
        if (tManager.getPhoneType() == 0) {
            devSerial = "WF_";
            wifiDevSerial = androidId;
            devSerial += wifiDevSerial;
        }

        // GSM phone
        else if (tManager.getPhoneType() == 1) {
            devSerial = "GS_";
            devSerial += tmDevice;
        }

        // CDMA phone
        else if (tManager.getPhoneType() == 2) {
            devSerial = "CD_";
            devSerial += tmDevice;
        } else
            devSerial = tmDevice;
        return devSerial;
    }
}
