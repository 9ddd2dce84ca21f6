/*
 * Keeps the vehicle the box is connected to, plus a paired IMEI stored in the main driver's
 * configuration. init must run once before getInstance, which throws otherwise. A non-null vehicle
 * means connected; unassigning a driver, going away from the vehicle or disconnecting can clear
 * it. Driver changes on the vehicle become Assignment records queued for upload through
 * AssignmentQueueManager, and paired-IMEI changes are written into the main driver's configuration
 * and saved through ActiveDrivers, so ActiveDrivers must be initialised before most calls here.
 */
package com.briratro.redbull.model.roles;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;

import de.greenrobot.event.EventBus;

/***
 * Vehicle manager class.
 * In charge of managing all aspects related to the vehicles that drivers log into.
 */

public class
        VehicleManager {

    private static volatile VehicleManager instance = null;
    private Vehicle vehicle = null;
    /**
     * Starts true, so until the first proximity update the device counts as away from the vehicle.
     */
    private boolean isAwayFromVehicle = true;
    /**
     * Temp imei when driver going to login and choose serial connection
     */
    private long tempImeiBeforeSerialLogin;
    /**
     * Used to queue assignments for upload and to load the demo-mode label string.
     */
    private Context context;

    private VehicleManager(Context context) {
        this.context = context;
    }

    /**
     * @return instance of {@link VehicleManager}
     *          IllegalStateException is thrown if {@link VehicleManager#init(Context)}
     *          haven't been called
     */
    public static synchronized VehicleManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("VehicleManager: call init() first");
        return instance;
    }

    /**
     * Only the first call creates the instance with its context; later calls return that instance
     * and ignore the context passed in.
     */
    public static synchronized VehicleManager init(Context context) {
        if (instance == null) {
            synchronized (VehicleManager.class) {
                instance = new VehicleManager(context);
            }
            FMLogger.getInstance().info("VehicleManager initialised...");
        }
        return instance;
    }

    private ActiveDrivers getActiveDrivers() {
        return ActiveDrivers.getInstance();
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isConnectedToVehicle() {
        return vehicle != null;
    }

    /**
     * Does nothing unless both a vehicle and main driver info are present. Then it queues an
     * assignment with vehicle id 0 for the current box IMEI and the main driver's account and
     * driver id, stamped with device time, and clears the vehicle so isConnectedToVehicle turns
     * false.
     */
    public void unassignDriver() {
        if (getVehicle() != null && getActiveDrivers().getDriverInfo() != null) {
            Assignment assignment = new Assignment();
            assignment.setVehicleId(0);
            assignment.setBoxImei(getVehicle().getImei());
            assignment.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            assignment.setAccountId(getActiveDrivers().getDriverInfo().getAccountId());
            assignment.setDriverId(getActiveDrivers().getDriverInfo().getDriverId());
            assignment.setAssignmentDateUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
            AssignmentQueueManager.addAssignmentForUpload(assignment, context);
            vehicle = null;
        }

    }

    public String getVehicleName() {
        return vehicle != null ? vehicle.getVehicleName() : "";
    }

    public boolean isAwayFromVehicle() {
        return isAwayFromVehicle;
    }

    /**
     * Sets whether the device is away from the vehicle.
     * When away, the current vehicle is cleared (outside simulator mode, or in dev mode);
     * an event is posted either way.
     *
     * @param proximityWithDevice true if the device is away from the vehicle.
     */
    public void setAwayFromVehicle(boolean proximityWithDevice) {
        isAwayFromVehicle = proximityWithDevice;
        // Worked cases: away with simulator mode on and dev mode off keeps the vehicle; away in
        // dev mode clears it through the second check. isInSimulatorMode returns false when no
        // main driver configuration is loaded, so with nobody logged in going away clears the
        // vehicle.
        if (isAwayFromVehicle && !getActiveDrivers().isInSimulatorMode()) {
            vehicle = null;
        }

        if (isAwayFromVehicle && getActiveDrivers().isInDevMode()) {
            vehicle = null;
        }

        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.AWAY_FROM_VEHICLE_CHANGE));
    }

    /**
     * With a main driver configuration loaded, the IMEI is stored there and saved through
     * ActiveDrivers, which also writes it to the session store. Otherwise it waits in
     * tempImeiBeforeSerialLogin until assignVehicleAfterSerialLogin moves it into the
     * configuration.
     */
    public void setPairedVehicle(long imei) {
        if (getActiveDrivers().getDriverConfiguration() != null && getActiveDrivers().getDriverConfiguration().getConfiguration() != null) {
            getActiveDrivers().getDriverConfiguration().getConfiguration().setPairedIMEI(imei);
            getActiveDrivers().saveDriverConfiguration(getActiveDrivers().getDriverConfiguration(), false, true);
        } else {
            tempImeiBeforeSerialLogin = imei;
        }
    }

    public void disconnectFromVehicleAndClearPairedIMEI() {

        // Order: drop the box link, clear the vehicle, then store 0 as the paired IMEI; with no
        // configuration loaded that 0 only overwrites the pending temporary IMEI.
        BoxConnector.getInstance().disconnect();
        setVehicle(null);
        setPairedVehicle(0);
        UIUtils.resetCount(RedbullApplication.getAppContext());
    }

    /**
     * Moves the pending IMEI into the now-loaded configuration and resets the pending value to 0;
     * if no configuration is loaded yet, nothing happens and the pending value is kept.
     */
    public void assignVehicleAfterSerialLogin() {
        if (getActiveDrivers().getDriverConfiguration() != null && getActiveDrivers().getDriverConfiguration().getConfiguration() != null) {
            getActiveDrivers().getDriverConfiguration().getConfiguration().setPairedIMEI(tempImeiBeforeSerialLogin);
            getActiveDrivers().saveDriverConfiguration(getActiveDrivers().getDriverConfiguration(), false, true);
            tempImeiBeforeSerialLogin = 0;
        }
    }

    /**
     * Sets the configuration's paired IMEI to -1 and installs a locally built vehicle with the
     * simulator box type and vehicle id, labelled with the demo-mode string; without a loaded
     * configuration nothing changes.
     */
    public void assignSimulatedVehicle() {
        if (getActiveDrivers().getDriverConfiguration() != null && getActiveDrivers().getDriverConfiguration().getConfiguration() != null) {
            getActiveDrivers().getDriverConfiguration().getConfiguration().setPairedIMEI(-1L);
            getActiveDrivers().saveDriverConfiguration(getActiveDrivers().getDriverConfiguration(), false, true);
            Vehicle vehicle = new Vehicle();
            vehicle.setBoxType(ClassConstants.SIMULATOR_MODE_BOX_TYPE);
            vehicle.setImei(999L);
            vehicle.setVehicleId(ClassConstants.SIMULATOR_MODE_VEHICLE_ID);
            vehicle.setLabel(context.getString(R.string.dashboard_fragment_demo_mode));
            setVehicle(vehicle);
        }
    }

    public long getPairedVehicle(){
        // Returns 0 when no driver configuration or inner configuration is loaded.
        return getActiveDrivers().getDriverConfiguration() != null && getActiveDrivers().getDriverConfiguration().getConfiguration() != null ? getActiveDrivers().getDriverConfiguration().getConfiguration().getPairedIMEI() : 0;
    }

    /**
     * ActiveDrivers.switchDrivers calls this after swapping the main driver, so the queued
     * assignment carries the new main driver's account and id. A null or zero vehicle id is sent
     * as null, and the box IMEI is set in both cases.
     */
    public void switchVehicleAssignment() {
        if (VehicleManager.getInstance().getVehicle() != null) {
            Assignment assignment = new Assignment();

            if (VehicleManager.getInstance().getVehicle().getVehicleId() != null && VehicleManager.getInstance().getVehicle().getVehicleId() != 0) {
                assignment.setVehicleId(VehicleManager.getInstance().getVehicle().getVehicleId());
                assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
            } else {
                assignment.setBoxImei(VehicleManager.getInstance().getVehicle().getImei());
                assignment.setVehicleId(null);
            }

            assignment.setBoxType(ClassConstants.CALAMP_BOX_TYPE);
            assignment.setAccountId(ActiveDrivers.getInstance().getDriverInfo().getAccountId());
            assignment.setDriverId(ActiveDrivers.getInstance().getDriver().getId());
            assignment.setAssignmentDateUtc(TimeProvider.getInstance().getCurrentDeviceDateTime());
            AssignmentQueueManager.addAssignmentForUpload(assignment, context);
        }
    }
}
