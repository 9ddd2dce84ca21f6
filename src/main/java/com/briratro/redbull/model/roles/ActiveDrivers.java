package com.briratro.redbull.model.roles;

import android.content.Context;
import android.support.annotation.Nullable;

import com.briratro.redbull.Constants;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.eventbus.HourlyStatusEvent;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ruleset.Regulation;
import com.briratro.redbull.ruleset.RegulationUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.StringUtils;

/**
 * Active drivers manager.
 * Contains all data related to the drivers logged in the box, such as driver
 * info, configuration or regulation.
 */

public class ActiveDrivers {


    private static volatile ActiveDrivers instance = null;

    /**
     * List of drivers currently logged in
     */
    private CopyOnWriteArrayList<DriverUser> drivers = new CopyOnWriteArrayList<>();

    /**
     * Main driver currently logged in
     */
    private DriverUser mainDriver = null;

    private boolean isInDevMode = false;
    private boolean isInSimulatorMode = false;
    private UserConfigurationDbService configurationDbService;
    protected Context context;

    private SessionDriverPersistence sessionDriverPersistence;

    /**
     * Builds the session persistence and reads the build mode once, so the dev and simulator flags
     * never change after the first init.
     */
    private ActiveDrivers(Context context) {
        // The wrapper returned here is discarded, so thread safety comes only from
        // CopyOnWriteArrayList and the synchronized methods.
        Collections.synchronizedList(drivers);
        this.context = context;
        sessionDriverPersistence = SessionDriverPersistence.init(context);
        configurationDbService = UserConfigurationDbService.getInstance();
        if (Constants.Modes.DEMO_MODE == Constants.mode) isInSimulatorMode = true;
        if (Constants.Modes.DEV_MODE == Constants.mode) isInDevMode = true;
    }
    /**
     * @return instance of {@link com.briratro.redbull.model.roles.ActiveDrivers}
     *          IllegalStateException is thrown if {@link ActiveDrivers#init(android.content.Context)}
     *          haven't been called
     */
    public static synchronized ActiveDrivers getInstance() {
        if (instance == null)
            throw new IllegalStateException("ActiveDrivers: call init() first");
        return instance;
    }
    /**
     * Initialize class
     * @return singleton instance.
     */
    public static synchronized ActiveDrivers init(Context context) {
        // Only the first call creates the instance; later calls ignore their context and return
        // the existing one.
        if (instance == null) {
            synchronized (ActiveDrivers.class) {
                instance = new ActiveDrivers(context);
            }
            FMLogger.getInstance().info("ActiveDrivers initialised...");
        }
        return instance;
    }



    /**
     *
     * @return all drivers logged in the box
     */
    public CopyOnWriteArrayList<DriverUser> getDrivers() {
        // Returns a snapshot copy, so callers can change their list without touching the logged-in
        // drivers.
        CopyOnWriteArrayList<DriverUser> currentDrivers = new CopyOnWriteArrayList<>();
        for (DriverUser driverUser : drivers) {
            currentDrivers.add(driverUser);
        }
        return currentDrivers;
    }

    /**
     *
     * @param id driver person id
     * @return {@link DriverUser} if collection contains a driver with the given id.
     *          Otherwise null
     */
    @Nullable
    public DriverUser getDriver(int id) {
        return findDriver(id);
    }

    /**
     *
     * @return driver of logged in box. Might be null
     */
    @Nullable
    public DriverUser getDriver() {
        return mainDriver;
    }

    /**
     *
     * @return co-driver of logged in box. Might be null
     */
    @Nullable
    public DriverUser getCoDriver() {
        // The co-driver is the first listed driver whose id differs from the main driver's;
        // mainDriver must be set before calling, or this throws on a non-empty list.
        DriverUser coDriver = null;
        for (DriverUser driver : drivers) {
            if (driver.getId() != mainDriver.getId()) {
                coDriver = driver;
                break;
            }
        }

        return coDriver;
    }

    /**
     * Swap main driver with co-driver.
     * Also queues the vehicle assignment for upload.
     */
    public synchronized void switchDrivers() {
        // With no co-driver the main driver stays the same, but the stored drivers are still
        // rewritten and an assignment is still queued.
        DriverUser coDriver = getCoDriver();
        if (coDriver != null) {
            // Both regulations are told about the change before the reference moves, so each one
            // sees the swap from its old role.
            mainDriver.getDriverRegulation().changeDriver();
            coDriver.getDriverRegulation().changeDriver();
            mainDriver = coDriver;
        }
        switchStoredDrivers();

        VehicleManager.getInstance().switchVehicleAssignment();
    }

    /**
     * Set a new driver with supplied driver person id as driver user.
     * Also queues the vehicle assignment for upload.
     *
     * @param coDriverId driver person id of a logged in driver in the box
     */
    public synchronized void switchDrivers(int coDriverId) {
        // An unknown id leaves the main driver unchanged but still rewrites storage and queues an
        // assignment; passing the current main driver's id calls changeDriver twice on the same
        // regulation.
        DriverUser mainDriver = findDriver(coDriverId);
        if (mainDriver != null) {
            this.mainDriver.getDriverRegulation().changeDriver();
            mainDriver.getDriverRegulation().changeDriver();
            this.mainDriver = mainDriver;
        }
        switchStoredDrivers();

        VehicleManager.getInstance().switchVehicleAssignment();
    }

    /**
     * Storage is refreshed from the in-memory roles after a swap; the flag chooses the co-driver
     * slot, so a missing co-driver saves null into that slot.
     */
    private void switchStoredDrivers() {
        sessionDriverPersistence.saveAuthenticatedDriver(getDriverInfo(), false);
        sessionDriverPersistence.saveAuthenticatedDriver(getCoDriverInfo(), true);

        sessionDriverPersistence.saveDriverConfiguration(getDriverConfiguration(), false, true);
        sessionDriverPersistence.saveDriverConfiguration(getCoDriverConfiguration(), true, true);
    }

    /**
     *
     * @return driver info of the logged in box. Might be null
     */
    @Nullable
    public Driver getDriverInfo() {
        return mainDriver == null ? null : mainDriver.getDriverInfo();
    }

    /**
     *
     * @return driver configuration of the logged in box. Might be null
     */
    @Nullable
    public DriverConfiguration getDriverConfiguration() {
        return mainDriver == null ? null : mainDriver.getDriverConfiguration();
    }

    /**
     *
     * @return driver regulation class instance of the logged in box. Might be null
     */
    @Nullable
    public Regulation getDriverRegulation() {
        return mainDriver == null ? null : mainDriver.getDriverRegulation();
    }

    /**
     *
     * @return co-driver info of the logged in box. Might be null
     */
    @Nullable
    public Driver getCoDriverInfo() {
        // Each getCoDriver call scans the list again; the two calls here can disagree if the list
        // changes between them.
        return getCoDriver() == null ? null : getCoDriver().getDriverInfo();
    }

    /**
     *
     * @return co-driver configuration of the logged in box. Might be null
     */
    @Nullable
    public DriverConfiguration getCoDriverConfiguration() {
        return getCoDriver() == null ? null : getCoDriver().getDriverConfiguration();
    }

    /**
     *
     * @return co-driver regulation class instance of the logged in box. Might be null
     */
    @Nullable
    public Regulation getCoDriverRegulation() {
        return getCoDriver() == null ? null : getCoDriver().getDriverRegulation();
    }

    /**
     * Set driver with supplied driver person id the main driver
     *
     * @param driverId driver person id
     * @return true upon success
     */
    public synchronized boolean setMainDriver(int driverId) {
        // Only a driver already in the list can become main; an unknown id returns false and
        // changes nothing.
        DriverUser driverUser = findDriver(driverId);
        if (driverUser != null) {
            mainDriver = driverUser;
            return true;
        }
        return false;
    }

    /**
     * Get driver with given driver person id is the Main Driver.
     *
     * @param driverId driver person id
     * @return true upon success
     */
    public boolean isMainDriver(int driverId) {
        return mainDriver != null && driverId == mainDriver.getId();
    }

    /**
     * Get driver instance is the temporal Main Driver.
     *
     * @param driverUser driver user instance to check if it is the Main Driver
     * @return true upon success
     */
    public boolean isMainDriver(DriverUser driverUser) {
        // Compares by reference, not by id or equals.
        return driverUser == mainDriver;
    }

    /**
     * Must only run on an empty list, so the first driver added always becomes the main driver.
     */
    private synchronized void addMainDriver(DriverUser driverUser) {
        mainDriver = driverUser;
        drivers.add(mainDriver);
    }

    /**
     * Add a logged in driver if it is not in the collection
     *
     * @param driverUser driver user to be added
     * @return false if driverUser is null, otherwise true
     */
    public synchronized boolean addDriver(DriverUser driverUser) {
        if (driverUser == null)
            return false;
        // Duplicates by id are ignored but still return true, so a true result does not mean the
        // driver was added.
        if (findDriver(driverUser.getId()) == null) {
            if (drivers.size() == 0) {
                addMainDriver(driverUser);
            } else
                drivers.add(driverUser);
        }
        return true;
    }

    /**
     * Removes a driver with the given driver id from the drivers collection
     *
     * @param driverId driver person id to be removed
     * @return true upon success
     */
    public synchronized boolean removeDriver(int driverId) {
        DriverUser driverUser = findDriver(driverId);

        if (driverUser != null) {
            // Removing the main driver logs everyone out, because a co-driver is only defined
            // relative to a main driver.
            if (driverId == mainDriver.getId()) {
                removeAllDrivers();
            } else
                drivers.remove(driverUser);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Removes all logged in drivers from the drivers collection
     */
    public synchronized void removeAllDrivers() {
        // Replaces the list rather than clearing it, so loops already running over the old list
        // finish on their snapshot.
        drivers = new CopyOnWriteArrayList<>();
        mainDriver = null;
    }

    @Nullable
    private DriverUser findDriver(int driverId) {
        DriverUser userFound = null;
        for (DriverUser driverUser : drivers) {
            if (driverUser.getId() == driverId) {
                userFound = driverUser;
                break;
            }
        }
        return userFound;
    }

    /**
     * Set driver regulation class
     *
     * @param isForCoDriver true if the regulation is for the co-driver
     * @return regulation created
     */
    @Nullable
    public Regulation setRegulation(boolean isForCoDriver) {
        // The new regulation is attached only when it was created and the target driver exists;
        // otherwise it is still returned but not stored.
        Regulation driverRegulation = RegulationUtils.createRegulation(context, isForCoDriver);

        DriverUser driverUser = null;
        if (driverRegulation != null) {
            driverRegulation.resetCheckpointTimes();
            driverUser = isForCoDriver ? getCoDriver() : getDriver();
        }
        if (driverUser != null)
            driverUser.setDriverRegulation(driverRegulation);
        return driverRegulation;
    }

    public boolean assignDriver(boolean isForCoDriver) {
        Driver driverInfo;
        DriverConfiguration driverConfig;
        if (isForCoDriver) {
            driverInfo = sessionDriverPersistence.getAuthenticatedDriver(true);
            // A driver counts as assignable only when both the stored session driver and its
            // database configuration exist.
            driverConfig = driverInfo == null ? null : configurationDbService.getDriverConfiguration(driverInfo.getDriverId());
            if (driverInfo != null && driverConfig != null) {
                Regulation driverRegulation = RegulationUtils.createRegulation(context, true, driverInfo, driverConfig);
                if (driverRegulation != null) {
                    DriverUser driverUser = new DriverUser(driverInfo, driverConfig, driverRegulation);
                    // If a driver with this id is already listed, addDriver keeps the old object,
                    // so the checkpoint reset below applies to the existing co-driver's
                    // regulation.
                    addDriver(driverUser);
                    // When the list was empty, this driver became the main driver, so there is no
                    // co-driver and no checkpoint reset is done.
                    Regulation coDriverRegulation = getCoDriverRegulation();
                    if (coDriverRegulation != null)
                        coDriverRegulation.resetCheckpointTimes();
                } else return false;
            } else {
                return false;
            }
        } else {
            driverInfo = sessionDriverPersistence.getAuthenticatedDriver(false);
            driverConfig = driverInfo == null ? null : configurationDbService.getDriverConfiguration(driverInfo.getDriverId());
            if (driverInfo != null && driverConfig != null) {
                Regulation driverRegulation = RegulationUtils.createRegulation(context, false, driverInfo, driverConfig);
                if (driverRegulation != null) {
                    DriverUser driverUser = new DriverUser(driverInfo, driverConfig, driverRegulation);
                    addDriver(driverUser);
                    // The main driver is set explicitly because addDriver only makes a driver main
                    // when the list was empty.
                    setMainDriver(driverInfo.getDriverId());
                    getDriver().getDriverRegulation().resetCheckpointTimes();

                    // Gives an already present co-driver a default regulation if it has none.
                    if (getCoDriver() != null && getCoDriverConfiguration() != null && getCoDriverRegulation() == null)
                        getCoDriver().setDriverRegulation(RegulationUtils.createRegulation(context, true));
                } else return false;
            } else {
                return false;
            }
        }

        return true;
    }

    public void unassignDriver(int driverId) {
        removeDriver(driverId);
    }

    public void unassignDriver() {
        VehicleManager.getInstance().unassignDriver();
    }


    public boolean isTurboEnabled(int driverId) {
        boolean isOffduty = false;
        if (getDriver(driverId) != null) {
            // Returns the driving-time extension flag despite the local variable's name; false for
            // unknown ids.
            RegulationTimingsEvent eventData = getDriver(driverId).getDriverRegulation().evaluateAndReturn();
            isOffduty = eventData.isDrivingTimeExtended();
        }

        return isOffduty;
    }

    public long getMinimimBreakLength(int driverId) {
        if (getDriver(driverId) != null) {
            return getDriver(driverId).getDriverRegulation().getMinimimBreakLength();
        } else return 0;
    }


    public boolean isWarningEnabled(boolean isCoDriver) {
        if (!isCoDriver) {
            if (getDriverConfiguration() != null && getDriverConfiguration().getConfiguration() != null) {
                return !getDriverConfiguration().getConfiguration().isDisableHosWarnings();
            }
        } else if (getCoDriverConfiguration() != null && getCoDriverConfiguration().getConfiguration() != null) {
            return !getCoDriverConfiguration().getConfiguration().isDisableHosWarnings();
        }
        return false;
    }

    public int getDriverId(boolean isCoDriver) {
        int driverId = 0;
        if (!isCoDriver) {
            if (getDriver() != null) {
                driverId = getDriver().getId();
            }
        } else if (getCoDriver() != null) {
            driverId = getCoDriver().getId();
        }

        return driverId;
    }

    public int getAccountId(boolean isCoDriver) {
        int accountId = 0;
        if (!isCoDriver) {
            if (getDriver() != null) {
                accountId = getDriverInfo().getAccountId();
            }
        } else if (getCoDriver() != null) {
            accountId = getCoDriver().getDriverInfo().getAccountId();
        }

        return accountId;
    }

    public String getDriverName(boolean isCoDriver) {
        StringBuilder driverName = new StringBuilder();
        Driver driverInfo;

        if (isCoDriver) {
            driverInfo = getCoDriverInfo();
        } else {
            driverInfo = getDriverInfo();
        }

        if (driverInfo != null) {
            if (driverInfo.getDriverFirstname() != null) {
                driverName.append(driverInfo.getDriverFirstname());
                // A space is added only after a non-empty first name, so a lone last name has no
                // leading space.
                if (driverInfo.getDriverFirstname().compareTo("") != 0) {
                    driverName.append(" ");
                }
            }
            if (driverInfo.getDriverLastname() != null) {
                driverName.append(driverInfo.getDriverLastname());
            }

            // The user name is used only when first and last name together are blank.
            if (!StringUtils.hasText(driverName.toString()) && StringUtils.hasText(driverInfo.getUserName())) {
                driverName.append(driverInfo.getUserName());
            }
        }

        driverName.append("");
        return driverName.toString();
    }


    public boolean isInDevMode() {
        return isInDevMode;
    }

    public boolean isInDevMode(int driverId) {
        // Throws a NullPointerException when no driver has this id.
        if (getDriver(driverId).getDriverInfo() != null && getDriver(driverId).getDriverInfo() != null && getDriver(driverId).getDriverConfiguration() != null) {
            return isInDevMode;
        } else {
            return false;
        }
    }

    public boolean isInSimulatorMode() {
        if (getDriverConfiguration() != null) {
            // Demo mode in the main driver's configuration or the build mode turns the simulator
            // on; with no main driver this is always false.
            return getDriverConfiguration().getConfiguration().isDemoMode() || isInSimulatorMode;
        } else {
            return false;
        }
    }

    @Nullable
    public DriverConfiguration getDriverConfiguration(long driverId) {
        DriverConfiguration driverConfiguration = configurationDbService.getDriverConfiguration(driverId);
        return driverConfiguration;
    }

    @Nullable
    public DriverConfigurationDetail getDriverConfigurationDetail(long driverId) {
        DriverConfigurationDetail driverConfigurationDetail;
        DriverConfiguration driverConfiguration = getDriverConfiguration(driverId);
        if (driverConfiguration != null) {
            driverConfigurationDetail = driverConfiguration.getConfiguration();
        } else {
            driverConfigurationDetail = null;
        }

        return driverConfigurationDetail;
    }


    /**
     * The configuration is persisted even when the target driver is missing; in that case memory
     * is left unchanged and the method returns early.
     */
    public void saveDriverConfiguration(DriverConfiguration driverConfiguration, boolean isForCoDriver, boolean saveConfiguration) {
        sessionDriverPersistence.saveDriverConfiguration(driverConfiguration, isForCoDriver, saveConfiguration);
        DriverUser driverUser;
        if (isForCoDriver) {
            driverUser = getCoDriver();
            if (driverUser == null)
                return;
            driverUser.setDriverConfiguration(driverConfiguration);
        } else {
            driverUser = getDriver();
            if (driverUser == null)
                return;
            driverUser.setDriverConfiguration(driverConfiguration);
        }

        // Runs after a co-driver update too, so the main driver's cycle and day start are
        // refreshed from the main configuration; with no main driver this throws.
        if (getDriver().getDriverRegulation() != null)
            setTemporalRegulationVariables();
    }

    private void setTemporalRegulationVariables() {
        getDriverRegulation().setCycle(getDriverConfiguration().getConfiguration().getRuleCycle());
        getDriverRegulation().setDayStartTime(getDriverConfiguration().getConfiguration().getDayStartTimeInUtc());
    }


    public void sendHourlyStatus() {
        EventBus.getDefault().post(new HourlyStatusEvent(getDriverIds()));
    }

    private int[] getDriverIds() {
        // Sized from the current list; a concurrent change can make the loop below index past the
        // end or leave slots set to 0.
        int[] ids = new int[drivers.size()];

        for (int i = 0; i < drivers.size(); i++) {
            ids[i] = drivers.get(i).getId();
        }

        return ids;
    }

    public void evaluateDriverRegulations() {
        for (DriverUser driverUser : drivers) {
            // Every listed driver needs a regulation; DriverUser's setters never allow a null one.
            driverUser.getDriverRegulation().evaluateAndBroadcast();
        }
    }
}
