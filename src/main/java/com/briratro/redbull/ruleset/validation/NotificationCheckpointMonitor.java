/*
 * Keeps, for one driver, the latest checkpoint time of each of sixteen notification kinds: a
 * warning and a violation for each of eight rules. The constructor loads all sixteen from the
 * HosNotificationDbService singleton. After that, each save method normalises a notification's
 * checkpoint time, copies it into its field through the matching setter, which logs it, and then
 * persists the notification. The getters only return these cached values, and setCheckpointTimes
 * can be called again to reload every field from the service.
 */
package com.briratro.redbull.ruleset.validation;

import com.briratro.redbull.database.HosNotificationDbService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.HosNotification;
import com.briratro.redbull.ruleset.HosNotificationType;

public class NotificationCheckpointMonitor {
	
	/**
	 * Each field holds the value last loaded by setCheckpointTimes or last passed to its setter or
	 * save method. The constructor fills all of them before it returns.
	 */
	private long mandatoryWarningCheckpoint;
	private long mandatoryViolationCheckpoint;
	private long workshiftWindowWarningCheckpoint;
	private long workshiftWindowViolationCheckpoint;
	private long dayDutyWarningCheckpoint;
	private long dayDutyViolationCheckpoint;
	private long workshiftDutyWarningCheckpoint;
	private long workshiftDutyViolationCheckpoint;	
	private long dailyDrivingWarningCheckpoint;
	private long dailyDrivingViolationCheckpoint;
	private long cycleDutyWarningCheckpoint;
	private long cycleDutyViolationCheckpoint;
	private long canadaCycle14DayWarningCheckpoint;
	private long canadaCycle14DayViolationCheckpoint;
	private long canadaDutyBreakWarningCheckpoint;
	private long canadaDutyBreakViolationCheckpoint;

	/**
	 * Shared service used both for the sixteen loads and for every save. It must be assigned
	 * before setCheckpointTimes runs.
	 */
	private HosNotificationDbService hosNotificationDbService = null;
	
	/**
	 * Loads every checkpoint for driverId eagerly, so the getters return stored values right after
	 * construction with no further call.
	 */
	public NotificationCheckpointMonitor(int driverId) {
		// Assigned first because setCheckpointTimes reads through this field; swapping the two
		// statements would throw NullPointerException.
		hosNotificationDbService = HosNotificationDbService
				.getInstance();
		setCheckpointTimes(driverId);
	}
	
	/**
	 * Queries the latest checkpoint time once per notification type, sixteen calls in all,
	 * overwriting every field. Calling it with another driverId repoints this monitor at that
	 * driver. What a query yields when no notification exists is decided by the service.
	 */
	public void setCheckpointTimes(int driverId) {
		// Each line pairs one field with one HosNotificationType. The duty-break fields read the
		// CANADA_DUTY_SINCE_BREAK types, and the 14-day fields read the CANADA_14_DAY types.
		mandatoryWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.MANDATORY_DUTY_WARNING);
		mandatoryViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.MANDATORY_DUTY_VIOLATION);
		workshiftWindowWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.WORKSHIFT_WINDOW_WARNING);
		workshiftWindowViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.WORKSHIFT_WINDOW_VIOLATION);
		workshiftDutyWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.WORKSHIFT_DUTY_WARNING);
		workshiftDutyViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.WORKSHIFT_DUTY_VIOLATION);
		dayDutyWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.DAY_DUTY_WARNING);
		dayDutyViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.DAY_DUTY_VIOLATION);
		// The daily driving violation is loaded before its warning, unlike the other pairs. The
		// order has no effect, since each call writes only its own field.
		dailyDrivingViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.DAILY_DRIVING_VIOLATION);
		dailyDrivingWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.DAILY_DRIVING_WARNING);
		cycleDutyWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CYCLE_DUTY_WARNING);
		cycleDutyViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CYCLE_DUTY_VIOLATION);
		canadaCycle14DayWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CANADA_14_DAY_WARNING);
		canadaCycle14DayViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CANADA_14_DAY_VIOLATION);
		canadaDutyBreakWarningCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CANADA_DUTY_SINCE_BREAK_WARNING);
		canadaDutyBreakViolationCheckpoint = hosNotificationDbService.getLatestNotificationCheckpointTime(driverId, HosNotificationType.CANADA_DUTY_SINCE_BREAK_VIOLATION);
	}

	/**
	 * Returns the cached value without re-querying the service. It changes only through
	 * setCheckpointTimes, the setter or the save method.
	 */
	public long getMandatoryWarningCheckpoint() {
		return mandatoryWarningCheckpoint;
	}

	/**
	 * Logs the new value before storing it, so every checkpoint change, including those made by
	 * the save method, leaves an info line.
	 */
	public void setMandatoryWarningCheckpoint(long mandatoryWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + mandatoryWarningCheckpoint );
		this.mandatoryWarningCheckpoint = mandatoryWarningCheckpoint;
	}
	
	/**
	 * Records a mandatory duty warning: the notification's checkpoint time becomes this field,
	 * then the notification is written through the service. The field chosen depends on the method
	 * called, not on the notification's type, so callers must use the save method that matches the
	 * notification.
	 */
	public void saveMandatoryWarningCheckpoint(HosNotification notification) {
		// A zero checkpoint time is rewritten to -1 on the passed notification itself, so both the
		// field and the saved record hold -1 instead of 0. Any other value, negatives included,
		// passes unchanged. A null notification throws here before anything changes.
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		// The field is updated before the save, so if saveNotification throws, the in-memory
		// checkpoint has already moved while the stored record has not.
		setMandatoryWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getMandatoryViolationCheckpoint() {
		return mandatoryViolationCheckpoint;
	}

	public void setMandatoryViolationCheckpoint(
			long mandatoryViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + mandatoryViolationCheckpoint );
		this.mandatoryViolationCheckpoint = mandatoryViolationCheckpoint;
	}

	/**
	 * Same steps as the warning save: zero becomes -1 on the notification, the violation field is
	 * set and logged, then the notification is saved.
	 */
	public void saveMandatoryViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setMandatoryViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getWorkshiftWindowWarningCheckpoint() {
		return workshiftWindowWarningCheckpoint;
	}

	public void setWorkshiftWindowWarningCheckpoint(
			long workshiftWindowWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + workshiftWindowWarningCheckpoint );
		this.workshiftWindowWarningCheckpoint = workshiftWindowWarningCheckpoint;
	}

	/**
	 * Workshift window warning: after the zero-to-minus-one rewrite, the time goes into its field,
	 * then the notification is persisted.
	 */
	public void saveWorkshiftWindowWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setWorkshiftWindowWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getWorkshiftWindowViolationCheckpoint() {
		return workshiftWindowViolationCheckpoint;
	}

	public void setWorkshiftWindowViolationCheckpoint(
			long workshiftWindowViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + workshiftWindowViolationCheckpoint );
		this.workshiftWindowViolationCheckpoint = workshiftWindowViolationCheckpoint;
	}

	/**
	 * Workshift window violation, stored and persisted in the same order as the other save
	 * methods.
	 */
	public void saveWorkshiftWindowViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setWorkshiftWindowViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getDayDutyWarningCheckpoint() {
		return dayDutyWarningCheckpoint;
	}

	public void setDayDutyWarningCheckpoint(long dayDutyWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dayDutyWarningCheckpoint );
		this.dayDutyWarningCheckpoint = dayDutyWarningCheckpoint;
	}

	/**
	 * Day duty warning; the caller's notification is changed in place when its checkpoint time is
	 * 0.
	 */
	public void saveDayDutyWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setDayDutyWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getDayDutyViolationCheckpoint() {
		return dayDutyViolationCheckpoint;
	}

	public void setDayDutyViolationCheckpoint(long dayDutyViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dayDutyViolationCheckpoint );
		this.dayDutyViolationCheckpoint = dayDutyViolationCheckpoint;
	}

	/**
	 * Day duty violation; the field is set before persistence, so it reflects this notification
	 * even if the save fails.
	 */
	public void saveDayDutyViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setDayDutyViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getWorkshiftDutyWarningCheckpoint() {
		return workshiftDutyWarningCheckpoint;
	}

	public void setWorkshiftDutyWarningCheckpoint(
			long workshiftDutyWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + workshiftDutyWarningCheckpoint );
		this.workshiftDutyWarningCheckpoint = workshiftDutyWarningCheckpoint;
	}

	/**
	 * Workshift duty warning, following the same rewrite, set and save steps.
	 */
	public void saveWorkshiftDutyWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setWorkshiftDutyWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getWorkshiftDutyViolationCheckpoint() {
		return workshiftDutyViolationCheckpoint;
	}

	public void setWorkshiftDutyViolationCheckpoint(
			long workshiftDutyViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + workshiftDutyViolationCheckpoint );
		this.workshiftDutyViolationCheckpoint = workshiftDutyViolationCheckpoint;
	}

	/**
	 * Workshift duty violation, following the same rewrite, set and save steps.
	 */
	public void saveWorkshiftDutyViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setWorkshiftDutyViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getDailyDrivingViolationCheckpoint() {
		return dailyDrivingViolationCheckpoint;
	}

	public void setDailyDrivingViolationCheckpoint(
			long dailyDrivingViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dailyDrivingViolationCheckpoint );
		this.dailyDrivingViolationCheckpoint = dailyDrivingViolationCheckpoint;
	}

	/**
	 * Daily driving violation. For example, a notification with checkpoint time 0 leaves both this
	 * field and the stored record at -1.
	 */
	public void saveDailyDrivingViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setDailyDrivingViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getDailyDrivingWarningCheckpoint() {
		return dailyDrivingWarningCheckpoint;
	}

	public void setDailyDrivingWarningCheckpoint(
			long dailyDrivingWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dailyDrivingWarningCheckpoint );
		this.dailyDrivingWarningCheckpoint = dailyDrivingWarningCheckpoint;
	}

	/**
	 * Daily driving warning; any nonzero checkpoint time is copied into the field unchanged.
	 */
	public void saveDailyDrivingWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setDailyDrivingWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getCycleDutyWarningCheckpoint() {
		return cycleDutyWarningCheckpoint;
	}

	public void setCycleDutyWarningCheckpoint(
			long weeklyDutyWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + weeklyDutyWarningCheckpoint );
		this.cycleDutyWarningCheckpoint = weeklyDutyWarningCheckpoint;
	}

	/**
	 * Despite the weekly name, this stores into the cycle duty warning field through
	 * setCycleDutyWarningCheckpoint, after the same zero-to-minus-one rewrite.
	 */
	public void saveWeeklyDutyWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCycleDutyWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getCycleDutyViolationCheckpoint() {
		return cycleDutyViolationCheckpoint;
	}

	public void setCycleDutyViolationCheckpoint(
			long weeklyDutyViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + weeklyDutyViolationCheckpoint );
		this.cycleDutyViolationCheckpoint = weeklyDutyViolationCheckpoint;
	}

	/**
	 * Stores into the cycle duty violation field, which getCycleDutyViolationCheckpoint reads
	 * back.
	 */
	public void saveWeeklyDutyViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCycleDutyViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getCanadaCycle14DayWarningCheckpoint() {
		return canadaCycle14DayWarningCheckpoint;
	}

	public void setCanadaCycle14DayWarningCheckpoint(long canadaCycle14DayWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + canadaCycle14DayWarningCheckpoint);
		this.canadaCycle14DayWarningCheckpoint = canadaCycle14DayWarningCheckpoint;
	}
	
	/**
	 * Canada 14-day warning, loaded at construction from CANADA_14_DAY_WARNING and updated here.
	 */
	public void saveCanadaCycle14DayWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCanadaCycle14DayWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getCanadaCycle14DayViolationCheckpoint() {
		return canadaCycle14DayViolationCheckpoint;
	}

	public void setCanadaCycle14DayViolationCheckpoint(long canada14DayViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + canada14DayViolationCheckpoint);
		this.canadaCycle14DayViolationCheckpoint = canada14DayViolationCheckpoint;
	}

	/**
	 * Canada 14-day violation; the rewrite, set and save steps match the other pairs.
	 */
	public void saveCanadaCycle14DayViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCanadaCycle14DayViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	public long getCanadaDutyBreakWarningCheckpoint() {
		return canadaDutyBreakWarningCheckpoint;
	}

	public void setCanadaDutyBreakWarningCheckpoint(long dutySinceBreakWarningCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dutySinceBreakWarningCheckpoint);
		this.canadaDutyBreakWarningCheckpoint = dutySinceBreakWarningCheckpoint;
	}

	/**
	 * Canada duty-since-break warning; this field is loaded from CANADA_DUTY_SINCE_BREAK_WARNING.
	 */
	public void saveCanadaDutyBreakWarningCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCanadaDutyBreakWarningCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}
	
	public long getCanadaDutyBreakViolationCheckpoint() {
		return canadaDutyBreakViolationCheckpoint;
	}

	public void setCanadaDutyBreakViolationCheckpoint(long dutySinceBreakViolationCheckpoint) {
		FMLogger.getInstance().info("Checkpoint time " + dutySinceBreakViolationCheckpoint);
		this.canadaDutyBreakViolationCheckpoint = dutySinceBreakViolationCheckpoint;
	}

	/**
	 * Canada duty-since-break violation, the last of the sixteen checkpoints, saved like the rest.
	 */
	public void saveCanadaDutyBreakViolationCheckpoint(HosNotification notification) {
		if(notification.getCheckpointTime() == 0){
			notification.setCheckpointTime(-1);
		}
		setCanadaDutyBreakViolationCheckpoint(notification.getCheckpointTime());
		hosNotificationDbService
				.saveNotification(notification);
	}

	
}
