/*
 * Keeps the driver session state and the path by which a driver's duty status changes are
 * recorded, checked against driving-hours rules and queued for upload. The singleton must be
 * created through init before getInstance is used; its constructor rebuilds the main driver and
 * co-driver from the persisted session. changeDriverStatus is the core path: it marks weekly
 * resets, snapshots regulation timings onto the status, writes it, checks daily reset, minimum
 * break and 24-day off-duty rules, tags the vehicle and queues the upload. Other methods edit
 * existing statuses through updateStatusChange, read current status, pick timezones and run the
 * three logout flows.
 */
package com.briratro.redbull.model;

import android.content.Context;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.database.HosNotificationDbService;
import com.briratro.redbull.database.ShippingReferenceDbService;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.database.TimezoneDbService;
import com.briratro.redbull.database.UserConfigurationDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.LogoutCompleteEvent;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.DriverUser;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ruleset.HosNotificationType;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.utilities.AlarmScheduler;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * A single process-wide instance holds the context, the shared ActiveDrivers and VehicleManager
 * singletons and the session persistence.
 */
public class DriverManager implements IDriverManager {

	private static volatile DriverManager instance = null;

	protected Context context;
	private FMLogger logger;

	protected ActiveDrivers activeDrivers;

	private VehicleManager vehicleManager;

	private SessionDriverPersistence sessionDriverPersistence;

	/**
	 * Throws instead of creating lazily, because building the instance needs a Context that only
	 * init receives.
	 */
	public static synchronized DriverManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("DriverManager: call init() first");
		}
		return instance;
	}

	/**
	 * Only the first call builds the instance; later calls return it unchanged and ignore the
	 * Context they pass.
	 */
	public static synchronized DriverManager init(Context context) {
		if (instance == null) {
			synchronized (DriverManager.class) {
				instance = new DriverManager(context);
			}
			FMLogger.getInstance().info("DriverManager initialised...");
		}
		return instance;
	}

	/**
	 * Runs once per process. It resets both prompt flags to shown, then restores drivers from the
	 * persisted session: false asks for the main driver and true for the co-driver. Only the main
	 * driver is set as main, and each restored driver gets its saved configuration and a
	 * regulation built for its role.
	 */
	protected DriverManager(Context context) {

		this.context = context;

		sessionDriverPersistence = SessionDriverPersistence.init(context);
		sessionDriverPersistence.setShowDashboardBluetoothPrompt(true);
		sessionDriverPersistence.setShowTimeWarningPrompt(true);

		logger = FMLogger.getInstance();
		UserConfigurationDbService configurationDbService = UserConfigurationDbService.getInstance();

		activeDrivers = ActiveDrivers.getInstance();
		if (sessionDriverPersistence.isDriverAuthenticated(false)) {
			Driver driver = sessionDriverPersistence.getAuthenticatedDriver(false);
			DriverConfiguration driverConfiguration = configurationDbService.getDriverConfiguration(driver.getDriverId());
			activeDrivers.addDriver(new DriverUser(driver, driverConfiguration, RegulationUtils.createRegulation(context, false, driver, driverConfiguration)));

			activeDrivers.setMainDriver(driver.getDriverId());
		}
		if (sessionDriverPersistence.isDriverAuthenticated(true)) {
			Driver coDriver = sessionDriverPersistence.getAuthenticatedDriver(true);
			DriverConfiguration coDriverConfiguration = configurationDbService.getDriverConfiguration(coDriver.getDriverId());
			activeDrivers.addDriver(new DriverUser(coDriver, coDriverConfiguration, RegulationUtils.createRegulation(context, true, coDriver, coDriverConfiguration)));
		}

		vehicleManager = VehicleManager.getInstance();
	}

	public void setShowDashboardBluetoothPrompt(boolean show) {
		sessionDriverPersistence.setShowDashboardBluetoothPrompt(show);
	}

	public boolean isDashboardBluetoothPromptShown() {
		return sessionDriverPersistence.isDashboardBluetoothPromptShown();
	}

	public void setShowTimeWarningPrompt(boolean show) {
		sessionDriverPersistence.setShowTimeWarningPrompt(show);
	}

	public boolean isTimeWarningPromptShown() {
		return sessionDriverPersistence.isTimeWarningPromptShown();
	}

	public synchronized boolean isLogUploadRequired() {
		return sessionDriverPersistence.isLogUploadRequired();
	}

	public synchronized void setLogUploadRequired(boolean isRequired) {
		sessionDriverPersistence.setLogUploadRequired(isRequired);
	}

	public void setLastLogUploadTime(Long lastLogUploadTime) {
		sessionDriverPersistence.setLastLogUploadTime(lastLogUploadTime);
	}

	public long getLastLogUploadTime() {
		return sessionDriverPersistence.getLastLogUploadTime();
	}

	/**
	 * Works on the last status of the current main driver. It appends the reason remark and flags
	 * the driving time as extended, then saves and queues the status through updateStatusChange.
	 * The daily driving warning notification is deleted even when the driver has no status yet.
	 */
	public void enableTurbo(String reasonText) {

		StatusChange turboStatusChange = StatusChangeDBService.getInstance().getLastStatusChange(ActiveDrivers.getInstance().getDriver().getId());
		if (turboStatusChange != null) {
			if (turboStatusChange.getRemark() != null) {
				turboStatusChange.setRemark(turboStatusChange.getRemark() + context.getString(R.string.dashboard_turbo_remark_prefix, reasonText));
			} else {
				turboStatusChange.setRemark(context.getString(R.string.dashboard_turbo_remark_prefix, reasonText));
			}
			turboStatusChange.setDrivingTimeExtended(true);
			updateStatusChange(turboStatusChange);
		}

		HosNotificationDbService.getInstance().deleteNotificationForDriver(HosNotificationType.DAILY_DRIVING_WARNING, ActiveDrivers.getInstance().getDriver().getId());
	}

	public void deferOffDutyTime(int driverId, boolean isForToday) {

		// The last status is looked up for driverId. driverId is also used when a fresh status has
		// to be created.
		StatusChange currentStatusChange = StatusChangeDBService.getInstance().getLastStatusChange(driverId);

		if (currentStatusChange == null) {
			currentStatusChange = StatusMachine.getInstance().createStatusChange(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING, driverId);
		}

		// Defer value 1 marks a deferral for today and 2 any other deferral, and each appends its
		// own remark to any text already on the status.
		if (isForToday) {
			currentStatusChange.setDeferEnum((short) 1);
			if (currentStatusChange.getRemark() != null) {
				currentStatusChange.setRemark(currentStatusChange.getRemark() + context.getString(R.string.status_log_defer_remark_day_1));
			} else {
				currentStatusChange.setRemark(context.getString(R.string.status_log_defer_remark_day_1));
			}
		} else {
			currentStatusChange.setDeferEnum((short) 2);
			if (currentStatusChange.getRemark() != null) {
				currentStatusChange.setRemark(currentStatusChange.getRemark() + context.getString(R.string.status_log_defer_remark_day_2));
			} else {
				currentStatusChange.setRemark(context.getString(R.string.status_log_defer_remark_day_2));
			}
		}

		updateStatusChange(currentStatusChange);
	}

	public String getCurrentStatusString(int driverId) {
		return UIUtils.statusCodeToString(context, getCurrentStatusCode(driverId));
	}

	/**
	 * Falls back to off duty when the driver has no status. An off-duty status that carries the
	 * waiting-time flag is reported as the separate waiting-time code, so callers never see plain
	 * off duty for it.
	 */
	public int getCurrentStatusCode(int driverId) {
		StatusChange statusChange = StatusChangeDBService.getInstance().getLastStatusChange(driverId);
		int statusCode = ClassConstants.STATUS_CODE_OFF_DUTY;
		if (statusChange != null) {
			if (statusChange.getStatusCode() == ClassConstants.STATUS_CODE_OFF_DUTY && statusChange.isWaitingTime()) { // is waiting time.
				statusCode = ClassConstants.STATUS_CODE_OFF_DUTY_WAITING_TIME;
			} else {
				statusCode = statusChange.getStatusCode();
			}
		}
		return statusCode;
	}

	/**
	 * Each off-duty or sleeper status inside the look-back window is rewritten as on duty not
	 * driving and re-queued through updateStatusChange, which marks it as amended by the driver.
	 * For example, with a 30-minute minimum break, only statuses from the last 30 minutes are
	 * checked.
	 */
	public void revertInvalidOffDutyStatuses(int driverId) {
		long now = TimeProvider.getInstance().getCurrentDeviceTimeMillis();
		// only look back as far as the current minimum break length
		long start = now - activeDrivers.getMinimimBreakLength(driverId);
		ArrayList<StatusChange> statuses = StatusChangeDBService.getInstance().getStatusChangesInTimeRange(start, now, driverId, false);
		for (StatusChange s : statuses) {
			if (RegulationUtils.isOffDutyOrSB(s)) {
				logger.info("Reverting non-qualifying off duty status " + s);
				s.setStatusCode((byte) ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING);
				updateStatusChange(s);
			}
		}
	}

	/**
	 * Saves the batch, then refreshes the status machine from the driver's latest stored status,
	 * so the current code follows whatever status is now last. The event posted tells listeners
	 * whether the co-driver or the main driver view must refresh.
	 */
	public void updateStatusChanges(ArrayList<StatusChange> statusChanges, int driverId) {
		StatusChangeDBService.getInstance().saveStatusChanges(statusChanges);

		if (!ActiveDrivers.getInstance().isMainDriver(driverId)) {
			StatusMachine.getInstance().refreshCurrentStatusCode(driverId, StatusChangeDBService.getInstance().getLastStatusChange(driverId));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_CODRIVER_STATUS));
		} else {
			StatusMachine.getInstance().refreshCurrentStatusCode(driverId, StatusChangeDBService.getInstance().getLastStatusChange(driverId));
			EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_DRIVER_STATUS));
		}
	}

	/**
	 * Used internally by driver change state, adds the current regulation data to the passed statuschange
	 *
	 * @param statusChange
	 * @param driverId
	 * @return updated statuschange
	 */
	private StatusChange addRegulationDataToStatusChange(StatusChange statusChange, int driverId) {
		// Stays null when the driver is not active or the evaluation returns nothing, so the
		// status keeps its previous timing fields; the same object is returned after being changed
		// in place.
		RegulationTimingsEvent rte = null;
		DriverUser driver = activeDrivers.getDriver(driverId);
		if (driver != null) {
			rte = activeDrivers.getDriver(driverId).getDriverRegulation().evaluateAndReturn();
		}
		if (rte != null) {
			statusChange.setDailyDrivingMinutesUsed(rte.getDailyDrivingUsedMins());
			statusChange.setDailyDrivingMinutesRemaining(rte.getDailyDrivingRemainingMins());
			statusChange.setDailyOnDutyMinutesUsed(rte.getDailyDutyUsedMins());
			statusChange.setDailyOnDutyMinutesRemaining(rte.getDailyDutyRemainingMins());
			statusChange.setWeeklyOnDutyMinutesUsed(rte.getWeeklyDutyUsedMins());
			statusChange.setWeeklyOnDutyMinutesRemaining(rte.getWeeklyDutyRemainingMins());
		}
		return statusChange;
	}

	/**
	 * Saves the status change and refreshes the driver's current status code
	 *
	 * @param statusChange
	 * @param driverId
	 */
	private void writeStatusToDatabase(StatusChange statusChange, int driverId) {
		// A result of -1 is treated as a failed save: the primary key is then left unset and the
		// status machine is not refreshed.
		int statusChangeId = StatusChangeDBService.getInstance().saveStatusChange(statusChange);
		if (statusChangeId != -1) {
			statusChange.setPrimaryKey(statusChangeId);
			StatusMachine.getInstance().refreshCurrentStatusCode(driverId, StatusChangeDBService.getInstance().getLastStatusChange(driverId));
		}
	}

	/**
	 * Change to a new status for a driver
	 *
	 * @param statusChange   StatusChange object
	 * @param driverId       Driver ID of the driver that is changing status
	 * @param writeToDatabase whether to write to the database
	 * @param resetAllowed   whether the status change marks a cycle reset
	 * @param resetStatus    StatusChange to mark retrospectively as the reset - can be NULL if not required
	 */
	public void changeDriverStatus(StatusChange statusChange, int driverId, boolean writeToDatabase, boolean resetAllowed, StatusChange resetStatus) {
		// The driver id is set first so every later write, regulation snapshot and upload carries
		// it.
		statusChange.setDriverId(driverId);

		logger.info("Changing driver to status: " + statusChange);

		// With no earlier status given, the new status itself becomes the weekly reset point and
		// gets the reset remark in front of its existing remark.
		if (resetAllowed && resetStatus == null) {
			logger.info("Setting cycle reset marker ");

			DateTime statusDateTime = statusChange.getStatusDateTimeUtc();
			statusChange.setLastWeeklyResetDateTimeUtc(statusDateTime);
			String remark = statusChange.getRemark();

			remark = context.getString(R.string.status_log_reset_remark) + (remark == null ? "" : remark);

			statusChange.setRemark(remark);
		} else if (resetAllowed && resetStatus != null) {
			logger.info("Setting cycle reset marker retrospectively");
			// reset status  - we have a date/time - retro reset

			//set up reset status
			resetStatus.setLastWeeklyResetDateTimeUtc(resetStatus.getStatusDateTimeUtc()); //set last reset date to time of status

			//set remark for reset status
			String remark = resetStatus.getRemark();
			remark = context.getString(R.string.status_log_reset_remark) + (remark == null ? "" : remark);
			resetStatus.setRemark(remark);

			//save the updated reset status and queue it for upload
			updateStatusChange(resetStatus);
		}

		// add regulation info to the statusChange that we want to add.. capture where the driver is right now.
		addRegulationDataToStatusChange(statusChange, driverId);
		/*
		 * Insert new status to database
		 */
		if (writeToDatabase) {
			// Writing is optional; when skipped, the status is still evaluated, tagged and queued
			// for upload below.
			writeStatusToDatabase(statusChange, driverId);
		}

		// if we are doing a reset AND we need to write to the database...
		if (resetAllowed && writeToDatabase) {
			// update regulation info - something may have changed with the reset
			addRegulationDataToStatusChange(statusChange, driverId);
			// write again with the updated regulation info
			writeStatusToDatabase(statusChange, driverId);
		}

		// A driver who is not active skips both the on-duty checks and the 24-day rule checks
		// below.
		DriverUser driver = activeDrivers.getDriver(driverId);

		if (RegulationUtils.isOnDutyOrDriving(statusChange) && driver != null) {
			RegulationTimingsEvent rte = driver.getDriverRegulation().evaluateAndReturn();
			if (rte != null) {
				// Check whether day has rolled over and day regs have reset
				if (rte.getWorkshiftCheckpointTime() == statusChange.getTimeMillis()) {
					statusChange.setRemark((statusChange.getRemark() != null ? statusChange.getRemark() : "") + context.getString(R.string.status_log_daily_reset_remark));
					addRegulationDataToStatusChange(statusChange, driverId);
					writeStatusToDatabase(statusChange, driverId);

					if (rte.getDayOffDutyNonCompulsoryTimeLimit() > 0) {
						driver.getDriverRegulation().checkDailyOffDutyTime(rte);
					}
				}

				// Check whether regulation has minimum break time and whether this requires revert of break
				if (driver.getDriverRegulation().hasMinimumBreakTime() && RegulationUtils.isDriving(statusChange)) {
					StatusChange priorStatusChange = StatusChangeDBService.getInstance().getPriorStatusChange(statusChange.getTimeMillis(), driverId);
					if (priorStatusChange != null && RegulationUtils.isOffDutyOrSB(priorStatusChange)) {
						long breakTime = statusChange.getTimeMillis() - priorStatusChange.getTimeMillis();
						if (breakTime < rte.getMinimumBreakTime()) {
							revertInvalidOffDutyStatuses(driverId);
						}
					}
				}
			}
		}

		// The 24-day off-duty rule is checked only on the first non-driving status of the day
		// (flag false) or the first driving status of the day (flag true).
		if (driver != null && driver.getDriverRegulation().has24DayOffDutyRule()) {

			if (!RegulationUtils.isDriving(statusChange) && driver.getDriverRegulation().isFirstNonDrivingStatusOfDay(statusChange)) {
				RegulationTimingsEvent rte = driver.getDriverRegulation().evaluateAndReturn();
				if (rte != null) {
					driver.getDriverRegulation().check24DayOffDutyRule(rte, false);
				}
			} else if (RegulationUtils.isDriving(statusChange) && driver.getDriverRegulation().isFirstDrivingStatusOfDay(statusChange)) {
				RegulationTimingsEvent rte = driver.getDriverRegulation().evaluateAndReturn();
				if (rte != null) {
					driver.getDriverRegulation().check24DayOffDutyRule(rte, true);
				}
			}
		}

		// Tag vehicle onto status
		if (vehicleManager.getVehicle() != null && vehicleManager.getVehicle().getVehicleId() != null) {
			statusChange.setVehicleId(vehicleManager.getVehicle().getVehicleId());
		} else {
			statusChange.setVehicleId(null);
		}

		/*
		 * Mark the new status as needing to be uploaded and send to server
		 */
		StatusQueueManager.addStatusChangeForUpload(statusChange, context);

		//if reset status is not null, queue that also
		if (resetStatus != null) {
			StatusQueueManager.addStatusChangeForUpload(resetStatus, context);
		}
	}

	@Override
	public DriverTimezone getSelectedTimezone(int driverId) {
		DriverTimezone selectedTimezone = null;
		DriverUser driver = activeDrivers.getDriver(driverId);
		if (driver != null) {
			selectedTimezone = TimezoneDbService.getInstance().getTimezone(driver.getDriverConfiguration().getConfiguration().resolveTimezoneId(), driverId);
			if (selectedTimezone == null) {
				selectedTimezone = TimezoneDbService.getInstance().getOneTimeZoneObject(driverId);
			}
		}
		if (selectedTimezone == null) {
			selectedTimezone = new DriverTimezone();
		}
		return selectedTimezone;
	}

	/**
	 * Always returns true. The edited status is marked as amended by the driver and queued for
	 * upload after the database update.
	 */
	public boolean updateStatusChange(StatusChange selectedStatus) {
		StatusChangeDBService.getInstance().updateStatusChange(selectedStatus);
		selectedStatus.setModifiedFlag((byte) ClassConstants.MODIFY_FLAG_AMENDED_DRIVER);
		StatusQueueManager.addStatusChangeForUpload(selectedStatus, context);
		return true;
	}

	@Override
	public void generateViolationStatus(int violationBitmask, int driverId) {
		StatusChange statusChange = StatusMachine.getInstance().createStatusChange(getCurrentStatusCode(driverId), driverId);
		if (statusChange != null) {
			statusChange.setViolation(true);
			statusChange.setUserGenerated(false);
			statusChange.setDiagnosticCodeBit((short) 0);
			statusChange.setViolationCode((short) ((byte) violationBitmask));

			logger.info("Violation Status Change has been generated: " + statusChange);
			changeDriverStatus(statusChange, driverId, true, false, null);
		}
	}

	/**
	 * Joins today's shipping reference names, judged in the driver's selected timezone, with " | "
	 * between them. For example, A, B and C give "A | B | C", and no references give an empty
	 * string.
	 */
	public String getActiveShippingDoc(int driverId) {

		ArrayList<ShippingReference> shippingReferences = ShippingReferenceDbService.getInstance().getShippingReferencesForToday(new DateTime(), getSelectedTimezone(driverId));
		StringBuilder stringBuilder = new StringBuilder();
		for (int x = 0; x < shippingReferences.size(); x++) {
			stringBuilder.append(shippingReferences.get(x).getReferenceName());
			if (x != shippingReferences.size() - 1) {
				stringBuilder.append(" | ");
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * An upgrade logout tears down the session for both drivers and stops services. A forced
	 * logout with a co-driver present logs out only the co-driver; without one it fully logs out
	 * the single driver. A normal logout of the main driver does a full teardown, also stops
	 * connection services and logs out and unassigns any co-driver, while a co-driver logout only
	 * unassigns and logs out that co-driver.
	 */
	public void logout(int driverId, boolean isForcedLogout, boolean isUpgradeRequired) {

		if (isUpgradeRequired) {
			doDriverLogoutCleanup();
			AlarmScheduler.cancelAlarms(context);
			if (activeDrivers.getDriver() != null) {
				SessionDriverPersistence.getInstance().logout(false);
				BoxConnector.getInstance().disconnect();
			}
			if (activeDrivers.getCoDriver() != null) {
				SessionDriverPersistence.getInstance().logout(true);
			}
			ServiceManager.stopAllServices(context);
		} else if (isForcedLogout) {
			if (activeDrivers.getCoDriver() != null) {
				SessionDriverPersistence.getInstance().logout(true); // logout codriver first
			} else {
				// is single driver
				doDriverLogoutCleanup();
				AlarmScheduler.cancelAlarms(context);
				SessionDriverPersistence.getInstance().logout(false);
				BoxConnector.getInstance().disconnect();
				ServiceManager.stopAllServices(context);
			}
		} else {
			if (ActiveDrivers.getInstance().isMainDriver(driverId)) {
				// logout primary driver
				doDriverLogoutCleanup();
				AlarmScheduler.cancelAlarms(context);
				SessionDriverPersistence.getInstance().logout(false);
				BoxConnector.getInstance().disconnect();
				ServiceManager.stopAllServices(context);
				ServiceManager.stopConnectionServices(context);

				if (activeDrivers.getCoDriver() != null) {
					SessionDriverPersistence.getInstance().logout(true); // forcefully log out co-driver too
					ActiveDrivers.getInstance().unassignDriver(ActiveDrivers.getInstance().getCoDriver().getId()); // unassign codriver
				}
			} else {
				// logout co-driver
				if (activeDrivers.getCoDriver() != null) {
					ActiveDrivers.getInstance().unassignDriver(activeDrivers.getCoDriver().getId()); // unassign codriver
				}
				SessionDriverPersistence.getInstance().logout(true);  // forcefully log out co-driver
			}
		}

		final boolean isCoDriver = !ActiveDrivers.getInstance().isMainDriver(driverId);
		// Posted sticky so subscribers that register after logout still receive the completion
		// event.
		EventBus.getDefault().postSticky(new LogoutCompleteEvent(isCoDriver, driverId, isForcedLogout, isUpgradeRequired));
	}

	/**
	 * Unassigns the driver and clears regulation alerts and their notifications; each full logout
	 * path calls it before alarms are cancelled.
	 */
	private void doDriverLogoutCleanup() {
		ActiveDrivers.getInstance().unassignDriver();
		RegulationAlertNotificationManager.getInstance().clearRegulationAlerts();
		RegulationAlertNotificationManager.clearNotificationManager();
	}

	/**
	 * Returns null when the driver is not active or has no regulation; otherwise the timings are
	 * freshly evaluated on each call.
	 */
	public RegulationTimingsEvent getRTE(int driverId) {
		RegulationTimingsEvent rte = null;
		DriverUser driver = activeDrivers.getDriver(driverId);
		if (driver != null && driver.getDriverRegulation() != null) {
			rte = driver.getDriverRegulation().evaluateAndReturn();
		}
		return rte;
	}

	/**
	 * Always answers for the current main driver. Each missing input is logged separately and the
	 * result falls back to off duty.
	 */
	public int getStatusCodeAtTime(DateTime timeForCode) {
		int statusCodeAtTime;
		if (context == null || timeForCode == null || activeDrivers.getDriver() == null) {
			logger.error("Could not get status code at time due to null object");
			if (context == null) {
				logger.error("Context is null");
			}
			if (timeForCode == null) {
				logger.error("timeForCode is null");
			}
			if (activeDrivers.getDriver() == null) {
				logger.error("Driver is null");
			}
			statusCodeAtTime = ClassConstants.STATUS_CODE_OFF_DUTY;
		} else {
			statusCodeAtTime = StatusChangeDBService.getInstance().getStatusCodeAtTime(timeForCode, activeDrivers.getDriver().getId());
		}
		return statusCodeAtTime;
	}

	/**
	 * True when at least one status exists after the given day start for that driver.
	 */
	public boolean hasStatusToday(long dayStartTime, long driverId) {
		return StatusChangeDBService.getInstance().getStatusChangeAfterTime(dayStartTime, driverId) != null;
	}
}
