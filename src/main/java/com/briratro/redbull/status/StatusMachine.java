/*
 * Turns the stream of vehicle data packages into duty-status changes for the active drivers, and
 * keeps the odometer values each change carries. Packages arrive through EventBus handlers into
 * updateHosData. It smooths the ECM and derived odometer reads and fills gaps from the previous
 * package. It also posts GPS and ECM change events and records a diagnostic status change when
 * ECM, GPS or network connectivity flips, then drives the moving and idling counters. Those
 * counters use createStatusChange and DriverManager to switch the main driver to driving or on
 * duty automatically, while changeDriverStatus serves user-chosen changes. Most state-changing
 * work runs under the instance lock, and init must be called once before getInstance.
 */
package com.briratro.redbull.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.bluetooth.VehicleStateManager;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.HOSBadPackageArrivedEvent;
import com.briratro.redbull.eventbus.HOSPackageArrivedEvent;
import com.briratro.redbull.eventbus.HourlyStatusEvent;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.utilities.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; the private constructor is reached only through init.
 */
public class StatusMachine implements IStatusMachine {

    /**
     * Set once by init and never cleared in this class, so later init calls with another Context
     * return the first instance.
     */
    private static StatusMachine instance = null;

    /**
     * Registers as a sticky EventBus subscriber, so sticky events posted before construction, such
     * as a pending package or hourly event, are delivered on registration.
     */
    private StatusMachine ( Context c ) {

        this.context = c;

        hosData = null;

        logger = FMLogger.getInstance ();

        // register for events

        if (!EventBus.getDefault ().isRegistered ( this ))
            EventBus.getDefault ().registerSticky ( this );

        // fixed at initialisation only

        QTY_SEC_TO_GET_PVT = 10;
        // With a zero driving delay the auto-driving threshold in countToAutoDriving is 0 + 10 =
        // 10 seconds, which the first counted moving package reaches.
        QTY_SEC_AUTO_DRIVING = 0;
        // Gives an auto-on-duty threshold of 2 * 60 + 10 = 130 seconds, that is 13 counted
        // packages at 10 seconds each.
        QTY_MINS_AUTO_ON_DUTY = 2; // 2 minutes idling before switching to on duty

        // store latest used odometer value in local preference
        odometerPrefs = c.getSharedPreferences ( StatusMachine.class.getName (), Context.MODE_PRIVATE );
        // set driverManager
        driverManager = DriverManager.getInstance ();
    }

    /**
     * Used for the waiting-time remark string and to start the server time service.
     */
    private Context context = null;

    private FMLogger logger = null;

    /**
     * Source of each driver's current status code and receiver of every status change this class
     * creates.
     */
    private DriverManager driverManager = null;

    /**
     * Keys under which persistOdometerValues stores the latest ECM and derived odometer in the
     * preferences named after this class.
     */
    public final static String odometerPrefKey = "ODOMETER_PREFERENCE_KEY";
    public final static String derivedOdometerPrefKey = "DERIVED_ODOMETER_PREFERENCE_KEY";

    // initial odometer when starting the StatusMachine
    private double initOdometer = 0;

    // current (latest) odometer read
    private double currentOdometer = 0;

    /**
     * Only updated from the second package on, because the first package goes through the
     * initOdometer branch instead.
     */
    private double currentDerivedOdometer = 0;

    // last 3 ECM odometer reads and the corrected value derived from them
    private float jOdometer1 = 0;
    private float jOdometer2 = 0;
    private float jOdometer3 = 0;
    /**
     * Slot 4 stays 0 until the third read arrives. A 0 in slots 1 to 3 marks the slot as empty, so
     * a read of exactly 0 leaves that slot for the next read.
     */
    private float jOdometer4 = 0;

    // last 3 derived odometer reads and the corrected value derived from them
    private float dOdometer1 = 0;
    private float dOdometer2 = 0;
    private float dOdometer3 = 0;
    /**
     * Filled and shifted exactly like the ECM slots, and only while the ECM is connected.
     */
    private float dOdometer4 = 0;

    private SharedPreferences odometerPrefs = null;

    // last received HOS package data
    private HosData hosData = null;

    /**
     * Starts true, so a first package received while the device is offline counts as a network
     * transition and produces a diagnostic change.
     */
    private boolean isOnline = true;

    // count vars
    private int QTY_SEC_AUTO_DRIVING;
    private int QTY_MINS_AUTO_ON_DUTY; // in minutes
    /**
     * Every counted package adds this many seconds to the moving or idling counter, so each
     * package is treated as 10 seconds apart.
     */
    private int QTY_SEC_TO_GET_PVT; // allow x secs / pt to get info.

    /**
     * Both counters go back to 0 through the stop methods whenever the vehicle state or the main
     * driver's status no longer fits the count.
     */
    private int idlingTimeInSec = 0; // seconds
    private int movingTimeInSec = 0; // seconds

    /**
     * Run when the main driver logs out: wipes the odometer slots, both counters and the odometers
     * derived from earlier packages.
     */
    private void resetState () {
        clearOdometer ();
        idlingTimeInSec = 0;
        movingTimeInSec = 0;
        // Writing 0 for both keys also clears the stored odometers.
        persistOdometerValues ( 0, 0 );
        // A fresh HosData rather than null means the next package's GPS and ECM transition checks
        // compare against this object's default flags.
        this.hosData = new HosData ();
        // With initOdometer back at 0, the next package sets a new starting odometer.
        this.initOdometer = 0;
        this.currentOdometer = 0;
        this.currentDerivedOdometer = 0;
    }

    /**
     * Set when the ECM-lost branch first runs and cleared by the next ECM-connected package, so
     * each disconnection is handled once.
     */
    private boolean lastECMWarningFired = false;

    /**
     * Synchronized on the class, so concurrent first calls build a single instance.
     */
    public static synchronized IStatusMachine init ( Context context ) {
        if (null == instance ) {
            instance = new StatusMachine ( context );
            FMLogger.getInstance ().info ("StatusMachine initialised...");
        }
        return instance;
    }

    /**
     * Throws instead of creating an instance, because construction needs a Context.
     */
    public static synchronized IStatusMachine getInstance () {
        if ( null == instance ) throw new IllegalStateException ("StatusMachine: call init() first");
        return instance;
    }

    /**
     * @see IStatusMachine#getAvailableStatusCodes
     */
    public List<Integer> getAvailableStatusCodes (int driverId) {
        // Stays empty when the driver is not active. It also stays empty when the main driver is
        // outside simulator mode and the vehicle is in motion, so no status can be picked then.
        List<Integer> resReturn = new ArrayList<> ();
        boolean isWaitingTimeRegulation;
        DriverUser driver = ActiveDrivers.getInstance ().getDriver ( driverId );

        if (null != driver) {
            // The driver's regulation decides whether waiting-time statuses are offered.
            isWaitingTimeRegulation = driver.getDriverRegulation ().isWaitingTimeRegulation ();

            synchronized ( this ) {
                // get either main driver's or coDriver's status code

                if ( null != ActiveDrivers.getInstance ().getDriver ( driverId ) ) {
                    if ( ActiveDrivers.getInstance ().isMainDriver ( driverId ) ) {
                        // Simulator mode uses the demo list and skips the motion check.
                        if ( ActiveDrivers.getInstance ().isInSimulatorMode () ) {
                            resReturn = DutyStatusProvider.getStatusesForDemoMode (
                                    driverManager.getCurrentStatusCode ( driverId ),
                                    isWaitingTimeRegulation );

                        } else if ( (!VehicleStateManager.isVehicleInMotion ()) ) {
                            resReturn = DutyStatusProvider.getAvailableDutyStatuses (
                                    driverManager.getCurrentStatusCode ( driverId ),
                                    isWaitingTimeRegulation );
                        }
                    }
                    else {
                        // Co-driver choices are not restricted by vehicle motion.
                        resReturn = DutyStatusProvider.getAvailableDutyStatuses (
                                driverManager.getCurrentStatusCode ( driverId ),
                                isWaitingTimeRegulation );
                    }
                }
            }
        }
        return resReturn;
    }

    /**
     * @see IStatusMachine#changeDriverStatus
     */
    public boolean changeDriverStatus (int newStatusId, String location, int driverId,
                                       boolean resetAllowed, StatusChange resetStatus, boolean isUserGenerated) {
        boolean res = false;

        synchronized (this) {
            // Null when the driver is not active; then nothing is changed and false is returned.
            StatusChange newStatus = createStatusChange(newStatusId, driverId);

            if (newStatus != null) {
                newStatus.setUserGenerated(isUserGenerated);
                res = true;

                // A non-empty location becomes the remark and the package coordinates are replaced
                // with 0.
                if (!location.equalsIgnoreCase("")) {
                    newStatus.setRemark(location);
                    newStatus.setLatitude(0f);
                    newStatus.setLongitude(0f);
                }

                int statusCode = newStatus.getStatusCode();

                // status 1 with waiting time is tracked as 11 and gets the waiting time remark
                if (statusCode == ClassConstants.STATUS_CODE_OFF_DUTY && newStatus.isWaitingTime()) {
                    // Called before DriverManager records the change, so it compares against the
                    // previous status and stops both auto counters if the status really changes.
                    // The waiting-time code is used for that comparison.
                    setCurrentStatusCode(ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME, driverId);
                    // Appends the waiting-time remark to any location remark already set.
                    if (newStatus.getRemark() != null)
                        newStatus.setRemark(newStatus.getRemark() + context.getString(R.string.hos_remark_waiting_time));
                    else newStatus.setRemark(context.getString(R.string.hos_remark_waiting_time));
                } else {
                    setCurrentStatusCode((int) newStatus.getStatusCode(), driverId);
                }

                // Passes resetAllowed and resetStatus straight through. The third argument is true
                // here, as in the automatic and hourly changes, and false in the diagnostic
                // changes.
                driverManager.changeDriverStatus(newStatus, driverId, true, resetAllowed, resetStatus);

                // Main driver and co-driver changes post different EventBus codes; nothing is
                // posted if the driver has left the active set meanwhile.
                if (null != ActiveDrivers.getInstance().getDriver(driverId)) {
                    // notify GUI of driver's status change
                    if (ActiveDrivers.getInstance().isMainDriver(driverId)) {
                        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_DRIVER_STATUS));
                        logger.info("Updating Driver Status: " + newStatus);
                    }
                    else {
                        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_CODRIVER_STATUS));
                        logger.info("Updating CoDriver Status: " + newStatus);
                    }
                }
            }
        }
        return res;
    }

    /**
     * @see IStatusMachine#createStatusChange
     */
    public StatusChange createStatusChange ( int statusCode, int driverId ) {
        StatusChange res = null;
        // Coordinates come from the last package when there is one and the odometers from the
        // smoothing slots. generateStatusChange fills in the rest from the driver and the status
        // code.
        DriverUser driver = ActiveDrivers.getInstance().getDriver(driverId);
        if(null != driver) {
            res = new StatusChange ();
            if (this.hosData != null) {
                res.setLatitude ( this.hosData.getLatitude () );
                res.setLongitude ( this.hosData.getLongitude () );
            }
            res.setjOdometer (getStatusChangeJOdometer ());
            res.setDerivedOdometer (getStatusChangeDOdometer ());
            // res is replaced by whatever generateStatusChange returns.
            res = res.generateStatusChange (res, driver, statusCode);
        }
        return res;
    } // createStatusChange

    /**
     * Prefers the main driver's configured commodity. An empty or missing one falls back to the
     * co-driver's value, which is taken even if empty, and with no main driver the result is an
     * empty string.
     */
    static public String resolveCommodity () {
        String commodity = "";
        if(ActiveDrivers.getInstance().getDriver() != null) {
            DriverConfiguration driverConfiguration = ActiveDrivers.getInstance ().getDriverConfiguration ( ActiveDrivers.getInstance ().getDriver ().getId () );
            DriverConfigurationDetail config = driverConfiguration != null ? driverConfiguration.getConfiguration () : null;
            if (config != null && !config.getCommodity ().equals ( "" )) commodity = config.getCommodity ();
            else if(ActiveDrivers.getInstance().getCoDriver() != null) {
                driverConfiguration = ActiveDrivers.getInstance ().getDriverConfiguration ( ActiveDrivers.getInstance ().getCoDriver ().getId () );
                config =  driverConfiguration != null ? driverConfiguration.getConfiguration() : null;
                if (config != null) commodity = config.getCommodity ();
            }
        }
        return commodity;
    }

    /**
     * Same fallback as resolveCommodity: the main driver's non-empty trailer number first, then
     * the co-driver's, otherwise an empty string.
     */
    static public String resolveTrailerNumber () {
        String trailerNumber = "";
        if(ActiveDrivers.getInstance().getDriver() != null) {
            DriverConfiguration driverConfiguration = ActiveDrivers.getInstance ().getDriverConfiguration ( ActiveDrivers.getInstance ().getDriver ().getId () );
            DriverConfigurationDetail config = driverConfiguration != null ? driverConfiguration.getConfiguration () : null;
            if (config != null && !config.getTrailerNumber ().equals ( "" )){
                trailerNumber = config.getTrailerNumber ();
            } else if(ActiveDrivers.getInstance().getCoDriver() != null) {
                driverConfiguration = ActiveDrivers.getInstance ().getDriverConfiguration ( ActiveDrivers.getInstance ().getCoDriver ().getId () );
                config =  driverConfiguration != null ? driverConfiguration.getConfiguration() : null;
                if (config != null) trailerNumber = config.getTrailerNumber ();

            }
        }
        return trailerNumber;
    }

    /**
     * @see IStatusMachine#clearHosData
     */
    public  void clearHosData() {
        // Afterwards isGPS, isECM and hasLocationData report false. The next package then gets no
        // gap filling and triggers no GPS or ECM transition.
        this.hosData = null;
    }

    /**
     * @see IStatusMachine#updateHosData
     */
    public void updateHosData (HosData hosData) {

        // One lock covers the whole package, so the odometer slots, counters and automatic changes
        // all work from the same package.
        synchronized (this) {

            // keep the last 3 odometer reads and a corrected value derived from them

            if (hosData.IsEcmConnected ()) {
                // Worked example: reads 1000, 1005 and 1010 fill slots 1 to 3 and set slot 4 to
                // 1010. A fourth read of 1015 shifts the slots to 1005, 1010, 1015, and slot 4
                // becomes 1015.
                if (jOdometer1 == 0) {
                    jOdometer1 = hosData.getEcmOdometer ();
                } else if (jOdometer2 == 0) {
                    jOdometer2 = hosData.getEcmOdometer ();
                } else if(jOdometer3 == 0) {
                    jOdometer3 = hosData.getEcmOdometer ();
                    jOdometer4 = getCorrectOdometer (jOdometer1, jOdometer2, jOdometer3);
                } else {
                    jOdometer1 = jOdometer2;
                    jOdometer2 = jOdometer3;
                    jOdometer3 = hosData.getEcmOdometer ();
                    jOdometer4 = getCorrectOdometer ( jOdometer1, jOdometer2, jOdometer3 );
                }

                if (dOdometer1 == 0) {
                    dOdometer1 = hosData.getDerivedOdometer ();
                } else if (dOdometer2 == 0) {
                    dOdometer2 = hosData.getDerivedOdometer ();
                } else if (dOdometer3 == 0) {
                    dOdometer3 = hosData.getDerivedOdometer ();
                    dOdometer4 = getCorrectOdometer ( dOdometer1, dOdometer2, dOdometer3 );
                }
                else {
                    dOdometer1 = dOdometer2;
                    dOdometer2 = dOdometer3;
                    dOdometer3 = hosData.getDerivedOdometer ();
                    dOdometer4 = getCorrectOdometer ( dOdometer1, dOdometer2, dOdometer3 );
                }

                // Persists the corrected ECM value together with the previous package's derived
                // odometer; skipped for the very first package.
                if (this.hosData != null) persistOdometerValues ( jOdometer4, this.hosData.getDerivedOdometer () );
            }

            // compensate potential missing values in received package
            if ((this.hosData != null) && (!hosData.IsEcmConnected ())) {
                hosData.setEcmOdometer ( this.hosData.getEcmOdometer () );
                hosData.setDerivedOdometer ( this.hosData.getDerivedOdometer () );
                hosData.setSpeed ( this.hosData.getSpeed () );
                hosData.setIsIgnitionOn ( this.hosData.IsIgnitionOn () );
                persistOdometerValues (this.hosData.getEcmOdometer (), this.hosData.getDerivedOdometer ());
            }

            // The first package uses its ECM odometer if nonzero, otherwise the derived one. If
            // both are 0, initOdometer stays 0 and the next package tries again.
            if (initOdometer == 0) {
                double initialOdometer = hosData.getEcmOdometer () > 0 ? hosData.getEcmOdometer () : hosData.getDerivedOdometer ();
                currentOdometer = initialOdometer;
                initOdometer = initialOdometer;
            } else {
                currentOdometer = hosData.getEcmOdometer () > 0 ? hosData.getEcmOdometer () : hosData.getDerivedOdometer ();
                currentDerivedOdometer = hosData.getDerivedOdometer ();
            }

            // detect transitions

            boolean bGpsTransition = false;
            // Compared before this.hosData is replaced below; with no previous package there is no
            // transition.
            if ((this.hosData != null) && (this.hosData.IsGPSGood () != hosData.IsGPSGood ())) {
                bGpsTransition = true;
            }

            boolean bEcmTransition = false;
            if ( (this.hosData != null) && (this.hosData.IsEcmConnected () != hosData.IsEcmConnected ())) {
                bEcmTransition = true;
            }

            boolean bNetworkTransition = false;
            // Network state is only polled when a package arrives, so a connectivity change is
            // noticed at the next package.
            if (isOnline != NetworkUtils.isDeviceOnline ()) {
                bNetworkTransition = true;
            }

            // remember network connectivity and the latest package
            isOnline = NetworkUtils.isDeviceOnline ();
            // Must come after the transition checks, which need the previous package, and before
            // updateAutoCounters, which reads the new one.
            this.hosData = hosData;

            // keep count of driving/idling, this must happen for every package
            updateAutoCounters ();

            // notify that GPS connection changed
            if (bGpsTransition) {
                EventBus.getDefault ().post (new EventBusCodes (EventBusCodes.GPS_STATE_CHANGE));
            }

            // notify that Bluetooth connection (ECM connection) changed
            if (bEcmTransition) {
                EventBus.getDefault ().post (new EventBusCodes (EventBusCodes.ECM_STATE_CHANGE));
            }

            // only fire the warning once per ECM disconnection
            if ( (this.hosData != null) && (!this.hosData.IsEcmConnected ()) ) {
                if ( !lastECMWarningFired ) {

                    lastECMWarningFired = true;

                    // GUI warning
                    if ( ActiveDrivers.getInstance().isWarningEnabled(false) ) {
                        EventBus.getDefault ().post (new EventBusCodes (EventBusCodes.HARDWARE_ECM_WARNING));
                    }

                    // logging when disconnected while driving
                    if ( null != ActiveDrivers.getInstance ().getDriver () ) {
                        // The error is logged only if the main driver is in driving status at that
                        // moment.
                        if (driverManager.getCurrentStatusCode ( ActiveDrivers.getInstance ().getDriver ().getId () ) == ClassConstants.STATUS_CODE_DRIVING)
                            logger.error ("StatusMachine updateHosData - ECM is disconnected while driving ");
                    }
                }
            } else {
                lastECMWarningFired = false;
            }

            // create diagnostic (status code 5) status change if connectivity changes
            if ( bEcmTransition || bGpsTransition || bNetworkTransition ) {

                int diagnosticCodeBits = 0;

                if ( null != this.hosData ) {
                    if ( bEcmTransition ) {

                        if ( this.hosData.IsEcmConnected () ) {
                            diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_BK_ECM;
                            logger.info ("ECM reconnected: diagnostic code 32");
                        } else {
                            diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_NO_ECM;
                            logger.info ("ECM disconnected: diagnostic code 4");
                        }
                    }

                    if ( bGpsTransition ) {

                        if ( this.hosData.IsGPSGood () ) {
                            diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_BK_GPS;
                            logger.info ("GPS reconnected: diagnostic code 8");
                        } else {
                            diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_NO_GPS;
                            logger.info ("GPS disconnected: diagnostic code 1");
                        }
                    }
                }

                if ( bNetworkTransition ) {

                    // Reads isOnline after it was updated above, so it reflects the new network
                    // state.
                    if ( isOnline ) {
                        diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_BK_NETWORK;
                        logger.info ("Network reconnected: diagnostic code 16");
                    } else {
                        diagnosticCodeBits = diagnosticCodeBits + ClassConstants.DIAGNOSTIC_CODE_NO_NETWORK;
                        logger.info ("Network disconnected: diagnostic code 2");
                    }
                }

                // generate E/LD status change
                if (null != ActiveDrivers.getInstance().getDriver() ) {
                    // Built from the main driver's current status so it gets the usual position
                    // and odometers; its code is then overwritten with the diagnostic code.
                    StatusChange sc = createStatusChange (
                            driverManager.getCurrentStatusCode ( ActiveDrivers.getInstance ().getDriver ().getId () ),
                            ActiveDrivers.getInstance ().getDriver ().getId () );
                    if (sc != null) {
                        sc.setStatusCode ( (byte) ClassConstants.STATUS_CODE_DIAGNOSTIC );
                        sc.setDiagnosticCodeBit ((short) diagnosticCodeBits);
                        // No reset is allowed and no reset status is passed.
                        driverManager.changeDriverStatus(sc, ActiveDrivers.getInstance ().getDriver ().getId (), false, false, null);
                    } else {
                        logger.error ("Error creating status change");
                    }
                }
            }
        }
    }

    /**
     * Runs on every good package and on every bad one; for a bad package it works on the last good
     * package.
     */
    private void updateAutoCounters() {
        if ( this.hosData != null ) {

            // update vehicle state (stat / moving / unknown) first before further evaluating
            updateVehicleState ();

            // No automatic switching happens in simulator mode or without a main driver.
            if (!ActiveDrivers.getInstance ().isInSimulatorMode ()
                    && (null != ActiveDrivers.getInstance ().getDriver ())) {

                switch ( driverManager.getCurrentStatusCode (ActiveDrivers.getInstance ().getDriver ().getId ()) ) {

                    case ClassConstants.STATUS_CODE_OFF_DUTY:
                    case ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING:
                    case ClassConstants.STATUS_CODE_SLEEPER_BERTH:
                    case ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME:
                        // With the ignition off, these statuses leave the moving counter
                        // untouched.
                        if (this.hosData.IsIgnitionOn () ) {
                            if ( this.hosData.getVehicleState () == HosData.VEHICLE_MOVING)
                                countToAutoDriving ();
                            else
                                stopCountToAutoDriving ();
                        }
                        break;

                    case ClassConstants.STATUS_CODE_DRIVING:
                        // While driving, ignition off counts toward on duty just like idling,
                        // while moving resets that count.
                        if ( this.hosData.IsIgnitionOn () ) {
                            if ( this.hosData.getVehicleState () == HosData.VEHICLE_IDLING)
                                countToAutoOnDuty ();
                            else
                                stopCountToAutoOnDuty ();
                        } else
                            // Engine is turned off
                            countToAutoOnDuty ();
                        break;

                    // Any other status is only logged and touches neither counter.
                    default:
                        logger.error (
                                "StatusMachine updateHosData - unexpected status: " +
                                        driverManager.getCurrentStatusCode (
                                                ActiveDrivers.getInstance ().getDriver ().getId ()) );
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent ( HOSPackageArrivedEvent e ) {
        // Events without data are ignored entirely and do not advance the counters.
        if ( null != e.getHosData() ) {
            updateHosData ( e.getHosData () );
        }
    }

    @SuppressWarnings("unused")
    public void onEvent ( HOSBadPackageArrivedEvent e ) {
        // A bad package still advances the counters, using the last good data.
        updateAutoCounters ();
    }

    @SuppressWarnings("unused")
    public void onEvent ( LogoutCompleteEvent e ) {
        // Only the main driver's logout resets the machine; a co-driver logout keeps the package
        // and odometer state.
        if ( null != ActiveDrivers.getInstance ().getDriver ( e.getDriverId() )
                && ActiveDrivers.getInstance ().isMainDriver(e.getDriverId()) ) {
            resetState ();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(HourlyStatusEvent e) {
        generateHourlyStatus(e.getDriverIds());
        // Removing the sticky event keeps a later sticky registration from receiving it and
        // repeating the same hourly run.
        EventBus.getDefault().removeStickyEvent(e);
    }

    /**
     * @see IStatusMachine#hasLocationData
     */
    public boolean hasLocationData () {
        // A position of exactly 0, 0 counts as no location.
        return ( null != hosData )
                && ((hosData.getLatitude () != 0) || (hosData.getLongitude () != 0));
    }

    /**
     * count towards switching to driving automatically
     */
    private void countToAutoDriving () {

        synchronized (this) {

            if (this.movingTimeInSec == 0) logger.info ("Started count to switch to driving automatically");
            this.movingTimeInSec = this.movingTimeInSec + QTY_SEC_TO_GET_PVT;

            logger.info ("Count to auto driving " + this.movingTimeInSec);

            // Worked example: the threshold is 0 + 10 = 10, and the first moving package brings
            // movingTimeInSec from 0 to 10, so the switch happens on that package.
            if ( this.movingTimeInSec >= (QTY_SEC_AUTO_DRIVING + QTY_SEC_TO_GET_PVT) ) {

                // Built for the main driver; the switch itself only goes ahead if that driver is
                // still present.
                final StatusChange sc = createStatusChange ( ClassConstants.STATUS_CODE_DRIVING, ActiveDrivers.getInstance ().getDriver ().getId () );

                if ( null != sc ) {
                    final ActiveDrivers activeDrivers = ActiveDrivers.getInstance ();
                    if (activeDrivers.getDriver () != null) {
                        final int driverId =  activeDrivers.getDriver ().getId ();
                        logger.info ("Automatically switching to driving " + driverId);
                        // Stops both counters if the code differs from the stored one, before
                        // DriverManager records the new status.
                        setCurrentStatusCode (ClassConstants.STATUS_CODE_DRIVING, driverId);

                        stopCountToAutoDriving ();
                        sc.setUserGenerated ( false );
                        sc.setHourly ( false );
                        sc.setDiagnosticCodeBit ( (short) 0 );

                        // The weekly-reset flag comes from a fresh regulation evaluation; with no
                        // result, no reset is allowed.
                        RegulationTimingsEvent rte = activeDrivers.getDriver ( driverId ).getDriverRegulation().evaluateAndReturn();
                        boolean isResetAllowed = false;
                        if (null != rte) {
                            isResetAllowed = rte.isAllowWeeklyReset ();
                        }

                        driverManager.changeDriverStatus (sc, ActiveDrivers.getInstance ().getDriver ().getId (),
                                true, isResetAllowed, null);

                        // Automatic changes post their own EventBus code, separate from the codes
                        // for user changes.
                        EventBus.getDefault ().post ( new EventBusCodes ( EventBusCodes.AUTO_UPDATE_DRIVER_STATUS ) );
                    }
                } else {
                    logger.error ("Error creating status change");
                }
            }
        }
    } // countToAutoDriving

    /**
     * count towards switching to on duty automatically
     */
    private void countToAutoOnDuty () {

        synchronized (this) {

            if (this.idlingTimeInSec == 0) logger.info ("Started count to switch to on duty automatically");
            this.idlingTimeInSec = this.idlingTimeInSec + QTY_SEC_TO_GET_PVT;

            logger.info ("Count to auto on duty " + this.idlingTimeInSec);

            // Worked example: 2 * 60 + 10 = 130, so the thirteenth consecutive counted package (13
            // * 10 = 130) triggers the switch.
            if ( this.idlingTimeInSec >= (QTY_MINS_AUTO_ON_DUTY * 60 + QTY_SEC_TO_GET_PVT) ) {

                final StatusChange sc = createStatusChange ( ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING, ActiveDrivers.getInstance ().getDriver ().getId () );
                if ( null != sc ) {
                    if (ActiveDrivers.getInstance ().getDriver () != null) {
                        logger.info ("Automatically switching to on duty: " +
                                driverManager.getCurrentStatusCode ( ActiveDrivers.getInstance ().getDriver ().getId () ) +
                                " -> " + ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);

                        setCurrentStatusCode ( ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING, ActiveDrivers.getInstance ().getDriver ().getId () );
                        stopCountToAutoOnDuty (); // implicitly set default(s)

                        sc.setUserGenerated ( false );
                        sc.setHourly ( false );
                        sc.setDiagnosticCodeBit ( (short) 0 );

                        // Unlike the automatic switch to driving, the automatic switch to on duty
                        // never allows a reset.
                        driverManager.changeDriverStatus (sc, ActiveDrivers.getInstance ().getDriver ().getId (),
                                true, false, null);

                        EventBus.getDefault ().post ( new EventBusCodes ( EventBusCodes.AUTO_UPDATE_DRIVER_STATUS ) );
                    }
                } else {
                    logger.error ("Error creating status change");
                }
            }
        }
    } // countToAutoOnDuty

    /**
     *  Stop counting to auto-driving by re-setting moving time
     */
    private void stopCountToAutoDriving () {
        synchronized (this) {
            // Only the moving counter is cleared; the idling counter keeps its value.
            if (this.movingTimeInSec > 0) {
                this.movingTimeInSec = 0;
            }
        }
    }

    /**
     *  Stop counting to auto-on-duty by re-setting idling time
     */
    private void stopCountToAutoOnDuty() {
        synchronized (this) {
            if (this.idlingTimeInSec > 0) {
                this.idlingTimeInSec = 0;
            }
        }
    }

    /**
     * Feeds VehicleStateManager, whose motion flag getAvailableStatusCodes also reads to restrict
     * the main driver's choices.
     */
    private void updateVehicleState () {

        // With no package or the ignition off, the state is always forced to idling.
        if ((null != hosData) && hosData.IsIgnitionOn ()) {

            // An unknown state takes whichever of moving or idling the package reports; any other
            // package state leaves it unknown.
            if ( VehicleStateManager.isVehicleUnknown () ) {

                if (hosData.getVehicleState () == HosData.VEHICLE_MOVING) {
                    // MOVING (1)
                    VehicleStateManager.getInstance ().changeVehicleState ( 1 );
                } else if (hosData.getVehicleState () == HosData.VEHICLE_IDLING) {
                    // IDLING (0)
                    VehicleStateManager.getInstance ().changeVehicleState ( 0 );
                }
            } else if ( VehicleStateManager.isVehicleInMotion () ) {

                // Once in motion, only an idling package changes the state.
                if (hosData.getVehicleState () == HosData.VEHICLE_IDLING) {
                    // IDLING (0)
                    VehicleStateManager.getInstance ().changeVehicleState ( 0 );
                }

            } else if ( VehicleStateManager.isVehicleStationary () ) {

                if (hosData.getVehicleState () == HosData.VEHICLE_MOVING) {
                    // MOVING (1)
                    VehicleStateManager.getInstance ().changeVehicleState ( 1 );
                }
            }
        } else {
            // IDLING (0)
            VehicleStateManager.getInstance ().changeVehicleState ( 0 );
        }
    }

    // returns the latest plausible read: a read is accepted when it does not go back
    // and grows by less than 300 over the preceding one, otherwise 0
    private float getCorrectOdometer (float odo1, float odo2, float odo3) {

        // Worked example: 1000, 1005, 1010 gives 1010. 1000, 1500, 1505 rejects the first step and
        // gives 1505. 1000, 1005, 990 rejects the second step and gives 1005. 1000, 1500, 990
        // rejects both and gives 0.
        float odometer = 0;

        boolean bOk1;
        if ((odo2 >= odo1) && (odo2 - odo1 < 300)) bOk1 = true; else bOk1 = false;

        boolean bOk2;
        if ((odo3 >= odo2) && (odo3 - odo2 < 300)) bOk2 = true; else bOk2 = false;

        if (bOk1 & bOk2) {
            odometer = odo3;
        } else if (bOk1) {
            odometer = odo2;
        } else if (bOk2) {
            odometer = odo3;
        }

        return odometer;
    }

    private void persistOdometerValues ( float ecmOdometer, float derivedOdometer ) {
        // Each key gets its own edit and a synchronous commit, so the call blocks until both
        // values are written.
        odometerPrefs.edit().putFloat(odometerPrefKey, ecmOdometer).commit();
        odometerPrefs.edit().putFloat(derivedOdometerPrefKey, derivedOdometer).commit();
    }

    private float getStatusChangeJOdometer () {
        // Falls back from the corrected value to the newest filled raw slot. For example, after
        // reads 1000 and 1005 it returns 1005, and after clearOdometer it returns 0.
        float jOdometer = 0;
        if ( jOdometer4 > 0 ) {
            jOdometer = jOdometer4;
        } else if ( jOdometer3 > 0 ) {
            jOdometer = jOdometer3;
        } else if ( jOdometer2 > 0 ) {
            jOdometer = jOdometer2;
        } else if ( jOdometer1 > 0 ) {
            jOdometer = jOdometer1;
        }
        return jOdometer;
    }

    private float getStatusChangeDOdometer () {
        // Same fallback order as getStatusChangeJOdometer, applied to the derived slots.
        float dOdometer = 0;
        if ( dOdometer4 > 0 ) {
            dOdometer = dOdometer4;
        } else if ( dOdometer3 > 0 ) {
            dOdometer = dOdometer3;
        } else if ( dOdometer2 > 0 ) {
            dOdometer = dOdometer2;
        } else if ( dOdometer1 > 0 ) {
            dOdometer = dOdometer1;
        }
        return dOdometer;
    }

    // stop the auto counters when the main driver's status changes
    private synchronized void setCurrentStatusCode (Integer driverCurrentStatusCodeNew, int driverId) {

        // Stores nothing itself: it compares the new code with DriverManager's current code for
        // the main driver and stops both auto counters when they differ.
        if ( (null != ActiveDrivers.getInstance().getDriver (driverId))
                && ActiveDrivers.getInstance ().isMainDriver (driverId) ) {

            if ( driverManager.getCurrentStatusCode (driverId) != driverCurrentStatusCodeNew) {
                stopCountToAutoOnDuty ();
                stopCountToAutoDriving ();
            }
        }
    }

    public double getCurrentOdometer () {
        // Taken from the latest package, using the ECM odometer and falling back to the derived
        // one when the ECM reads 0.
        return this.currentOdometer;
    }

    public double getCurrentDerivedOdometer () {
        return this.currentDerivedOdometer;
    }

    /**
     * Stops the auto counters if the main driver's latest status differs from the current one.
     * A status code 1 with waiting time is compared as 11.
     *
     * @param latestStatus the latest status change of the driver
     */
    public synchronized void refreshCurrentStatusCode ( int driverId, StatusChange latestStatus ) {
        // A null latest status leaves the counters alone.
        if ( null != latestStatus ) {
            // The waiting-time mapping matches the one in changeDriverStatus, so both compare the
            // same code.
            int latestDriverCommittedStatus = latestStatus.getStatusCode ();
            if ( ClassConstants.STATUS_CODE_OFF_DUTY == latestDriverCommittedStatus
                    && latestStatus.isWaitingTime () ) {

                latestDriverCommittedStatus = ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME;
            }

            // Only the main driver drives the counters, so a co-driver's status leaves them
            // running.
            if ( null != ActiveDrivers.getInstance().getDriver (driverId)
                    && (ActiveDrivers.getInstance ().isMainDriver (driverId)
                    && driverManager.getCurrentStatusCode (driverId) != latestDriverCommittedStatus)) {
                stopCountToAutoOnDuty ();
                stopCountToAutoDriving ();
            }
        }
    }

    @Override
    public void forceDiagnosticChangeStatus ( boolean bluetooth ) {
        synchronized (this) {
            // Requires driver info and a driver configuration; otherwise nothing is recorded.
            if ( null != ActiveDrivers.getInstance ().getDriverInfo ()
                    && null != ActiveDrivers.getInstance ().getDriverConfiguration () ) {

                int driverId = ActiveDrivers.getInstance ().getDriver().getId ();
                int statusCode = driverManager.getCurrentStatusCode ( driverId );
                StatusChange deviceStatusChange = createStatusChange ( statusCode, driverId );

                if ( null != deviceStatusChange ) {

                    deviceStatusChange.setUserGenerated ( false );

                    deviceStatusChange.setStatusCode ( (byte) ClassConstants.STATUS_CODE_DIAGNOSTIC );
                    // True records the ECM link coming back, false records it being lost.
                    deviceStatusChange.setDiagnosticCodeBit (
                            bluetooth ? (short) ClassConstants.DIAGNOSTIC_CODE_BK_ECM : (short) ClassConstants.DIAGNOSTIC_CODE_NO_ECM );

                    logger.info ("Forcing diagnostic status change " + deviceStatusChange.toString () + " with diagnostic code " + deviceStatusChange.getDiagnosticCode ());

                    // Recorded like the connectivity diagnostics in updateHosData, with no reset.
                    driverManager.changeDriverStatus ( deviceStatusChange, driverId, false, false, null );
                }
            }
        }
    }

    @Override
    public boolean isGPS () {
        // Reports false until the first package arrives and after clearHosData.
        return null != this.hosData && this.hosData.IsGPSGood();
    }

    @Override
    public boolean isECM () {
        return null != this.hosData && this.hosData.IsEcmConnected();
    }

    @Override
    public void evaluateDrivingRegulation () {
        // Delegates entirely to ActiveDrivers.
        ActiveDrivers.getInstance ().evaluateDriverRegulations ();
    }

    @Override
    protected void finalize () throws Throwable {
        super.finalize ();

        if ((null != EventBus.getDefault ()) && EventBus.getDefault ().isRegistered ( this ))
            EventBus.getDefault ().unregister ( this );
    }

    /**
     * Generates and logs hourly status change. Also retrieves server time.
     *
     * @param driverIds an array of the driverIds to generate the hourly status for.
     */
    private void generateHourlyStatus( final int[] driverIds ) {
        synchronized ( this ) {
            // Each listed driver gets a copy of their current status marked as hourly. Drivers who
            // are not active are skipped, because createStatusChange returns null for them.
            for (int driverId: driverIds) {
                int driverCurrentStatus = driverManager.getCurrentStatusCode ( driverId );
                StatusChange sc = createStatusChange ( driverCurrentStatus, driverId );
                if ( null != sc ) {
                    sc.setHourly ( true);
                    sc.setUserGenerated ( false);
                    driverManager.changeDriverStatus ( sc, driverId, true, false, null );
                    logger.info ("Automated Hourly Status Change for driver with id "+driverId+" has been generated: " + sc);
                }
            }
        }
        // The server time request runs outside the lock and only when the device is online.
        if(NetworkUtils.isDeviceOnline()) {
            ServiceManager.startServerTimeService(context);
        }
    }

    @Override
    public void clearOdometer() {
        // Emptying all slots restarts the fill order at slot 1; until new reads arrive, status
        // changes carry 0 odometers.
        jOdometer1 = 0;
        jOdometer2 = 0;
        jOdometer3 = 0;
        jOdometer4 = 0;
        // derived odometer reads and corrected value
        dOdometer1 =  0;
        dOdometer2 =  0;
        dOdometer3 =  0;
        dOdometer4 =  0;
    }
}
