package com.briratro.redbull.ui.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.briratro.redbull.R;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.eventbus.RegulationAlertEvent;
import com.briratro.redbull.ruleset.validation.ViolationUtils;
import com.briratro.redbull.ui.navigationdrawer.NavigationDrawerActivity;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Keeps one map of pending regulation alerts per process and shows them all as a single system
 * notification under one fixed id.
 */
public class RegulationAlertNotificationManager {

	public static final String NOTIFICATION_MANAGER_INTENT_KEY = "NotificationManager.NOTIFICATION_MANAGER_INTENT_KEY";

	private static RegulationAlertNotificationManager instance;
	/**
	 * Every post reuses this id, so each notify replaces the previous notification instead of
	 * stacking a new one.
	 */
	private final int NOTIFICATION_ID = 2012;

	private HashMap<String, RegulationAlert> regulationAlerts;
	/**
	 * Static and unsynchronized; this class only stores and returns the flag and never reads it
	 * itself.
	 */
	private static boolean readyToFireNotifications = false;

	private RegulationAlertNotificationManager() {
		regulationAlerts = new HashMap<String, RegulationAlert>();
	}

	/**
	 * Synchronized so two threads racing on first use cannot create two managers with separate
	 * alert maps.
	 */
	public synchronized static RegulationAlertNotificationManager getInstance() {
		if (instance == null) {
			instance = new RegulationAlertNotificationManager();
		}
		return instance;
	}

	public void addRegulationAlert(Context context, RegulationAlert regulationAlert) {
		// A null context or alert is silently ignored, and then no event is posted either.
		if (context != null && regulationAlert != null) {
			// post an event about the new regulation alert
			EventBus.getDefault().post(new RegulationAlertEvent(regulationAlert.getTitle(), regulationAlert.getLongMessage(), regulationAlert.getId(), regulationAlert.getType()));

			// Guards the map because a read, a possible remove and a put must happen as one step;
			// the bus event above is posted outside the lock.
			synchronized (this) {

				RegulationAlert alertToPost = regulationAlert;
				if (regulationAlert.isWarning()) {
					String storedKey = findCorresponding(regulationAlert);
					processWarning(regulationAlert);
					if (storedKey != null) {
						alertToPost = regulationAlerts.get(storedKey);
					}
				} else {
					processViolation(regulationAlert);
				}

				// The notification is rebuilt from the whole map even when the new alert was not
				// stored, as happens with a warning whose violation is already present.
				postNotification(context, alertToPost);
			}
		}
	}

	/*
	 * This method handles Regulation Alerts that represent Driver Violations.
	 * 
	 * Approach: the corresponding warning of the same driver (if any) is removed and the violation is stored.
	 */
	private void processViolation(RegulationAlert regulationAlert) {

		// Turning off warnings for Violations
		String alertKey = findCorresponding(regulationAlert);
		// A violation replaces at most one stored alert of the same driver: the matching warning
		// if there is one, otherwise the matching imminent warning.
		if (alertKey != null) {
			regulationAlerts.remove(alertKey);
		}

		// Add the new alert under its generated key
		regulationAlerts.put(regulationAlert.generateKey(), regulationAlert);

	}

	public static void clearNotificationManager() {
		NotificationManager notificationManager = (NotificationManager) RedbullApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/*
	 * This method stores a warning only if no corresponding violation of the same driver
	 * is already stored.
	 */
	private void processWarning(RegulationAlert regulationAlert) {
		// A warning is dropped when its violation is already stored, so a later warning never
		// hides an active violation.
		String alertKey = findCorresponding(regulationAlert);
		if (alertKey == null) {
			regulationAlerts.put(regulationAlert.generateKey(), regulationAlert);
		}
	}

	public void clearRegulationAlerts() {
		synchronized (this) {
			regulationAlerts.clear();
		}
	}

	/**
	 * Finds a new alert's corresponding alert of the same driver based on its type.
	 * A warning is matched with its violation; a violation is matched with its
	 * warning first and then with its imminent warning.
	 * 
	 * @param regulationAlert the alert to match
	 * @return the key of the corresponding alert, or null if none is stored
	 */
	public String findCorresponding(RegulationAlert regulationAlert) {
		// A value of -1 means there is no corresponding type; imminentCodeToSwitch stays -1 for
		// warnings, so only violations search for imminent warnings.
		int codeToSearch, imminentCodeToSwitch = -1;

		// Find this regulation alert's corresponding violation/warning pair's type.
		if (regulationAlert.isWarning()) {
			codeToSearch = ViolationUtils.getCorrespondingViolation(regulationAlert.getType());
		} else {
			codeToSearch = ViolationUtils.getCorrespondingWarning(regulationAlert.getType());

			// The imminent warning is only searched when posting a Violation.
			imminentCodeToSwitch = ViolationUtils.getCorrespondingImminentWarning(regulationAlert.getType());
		}

		// When both codes are -1 the loops are skipped; otherwise a stored alert of type -1 could
		// match.
		if (codeToSearch != -1 || imminentCodeToSwitch != -1) {

			for (String key : regulationAlerts.keySet()) {
				// Read the next regulation alert
				RegulationAlert next = regulationAlerts.get(key);

				// If there is a corresponding violation for a warning to post,
				// or warning for the violation to post,
				// check if both alerts are for the same driver.
				if (next.getType() == codeToSearch) {
					// Matching needs both the paired type and an equal driver name; a null driver
					// name on the new alert throws here.
					if (regulationAlert.getDriverName().equals(next.getDriverName())) {
						return key;
					}
				}
			}

			// No corresponding alert found, search for imminent warning
			for (String key : regulationAlerts.keySet()) {
				RegulationAlert next = regulationAlerts.get(key);

				// If there is a corresponding Imminent Warning Type Code for the alert's
				// type that was passed, check if both alerts are for the same driver.
				if (next.getType() == imminentCodeToSwitch) {
					// The first loop always wins, so a plain warning is removed before an imminent
					// warning of the same driver.
					if (regulationAlert.getDriverName().equals(next.getDriverName())) {
						return key;
					}
				}
			}

		}

		// If not corresponding alert found, just return null.
		return null;

	}

	/**
	 * Linear scan by alert id; returns the first key found or null when no stored alert has that
	 * id.
	 */
	public String findCorresponding(int id) {
		String key = null;
		for (String k : regulationAlerts.keySet()) {
			// Read the next regulation alert
			RegulationAlert next = regulationAlerts.get(k);

			if (next.getId() == id) {
				key = k;
				break;
			}
		}
		return key;
	}

	@SuppressLint("NewApi")
	private void postNotification(Context context, RegulationAlert latestRegulationAlert) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Building the default notification.
		NotificationCompat.Builder notificationBuilder = createNotificationBuilder(context);

		// With a single stored alert the title and text come from the alert passed in.
		if (latestRegulationAlert != null) {
			// Setting up the message/text of the notification
			notificationBuilder.setContentTitle(latestRegulationAlert.getTitle());
			notificationBuilder.setContentText(latestRegulationAlert.getMessage());
		}

		// On API 16 and later two or more stored alerts turn into a grouped inbox notification,
		// which replaces the single-alert title and text.
		if (Build.VERSION.SDK_INT >= 16) {
			// Checking to see if we need to create a group in the notification
			// or not based on how
			// many regulation alerts are stored in the HashMap

			if (regulationAlerts.size() > 1) {

				// we need to make a group
				notificationBuilder.setContentTitle(context.getString(R.string.multiple_notifications_title, regulationAlerts.size()));
				notificationBuilder.setContentText(context.getString(R.string.multiple_notifications_message));

				// create an InboxStyle block
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setSummaryText(context.getString(R.string.app_name));

				// Adding lines to the block
				for (String key : regulationAlerts.keySet()) {
					RegulationAlert regulationAlert = regulationAlerts.get(key);
					inboxStyle.addLine(regulationAlert.inboxStyleLine());
				}

				inboxStyle.setBigContentTitle(context.getString(R.string.multiple_notifications_expanded_title));

				// Applying the inbox style
				notificationBuilder.setStyle(inboxStyle);
			}
		}

		// Firing the notification
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

	}

	/**
	 * Creates a default notification builder
	 * 
	 * @param context the context used to build the notification
	 * @return the configured builder
	 */
	public NotificationCompat.Builder createNotificationBuilder(Context context) {
		// The intent opens the NavigationDrawerActivity when the
		// notification is
		// pressed

		Intent resultIntent = new Intent(context, NavigationDrawerActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra(NOTIFICATION_MANAGER_INTENT_KEY, true);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are updated.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// On KitKat the pending intent is cancelled and created again
		if (Build.VERSION.SDK_INT == 19) {
			// On API 19 the existing PendingIntent is cancelled and a new one created instead of
			// relying on FLAG_UPDATE_CURRENT alone.
			resultPendingIntent.cancel();
			resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Building the default notification.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

		// Setting the icon of the notification
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);

		// Setting the intent (screen to be opened once the notification is pressed)
		notificationBuilder.setContentIntent(resultPendingIntent);

		// Settings the behavior of the notification when it's pressed:
		// In this case it will close the notification once it's pressed
		notificationBuilder.setAutoCancel(true);

		// Settings the default notification parameters (sound, lights, etc...)
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

		// Setting the time at which the notification was fired
		notificationBuilder.setWhen(new DateTime().getMillis());
		return notificationBuilder;
	}

	public HashMap<String, RegulationAlert> getRegulationAlerts() {
		// Returns the live map, not a copy; callers that change it bypass the lock.
		return regulationAlerts;
	}

	public static boolean isReadyToFireNotifications() {
		return readyToFireNotifications;
	}

	public static void setReadyToFireNotifications(boolean readyToFireNotifications) {
		RegulationAlertNotificationManager.readyToFireNotifications = readyToFireNotifications;
	}

	/**
	 * Runs without the lock that addRegulationAlert and clearRegulationAlerts take.
	 */
	public void removeNotification(int id) {
		String key = findCorresponding(id);
		if (key != null) {
			regulationAlerts.remove(key);
		}

		// Update other notifications
		if (regulationAlerts.size() > 0) {
			// HashMap order is not defined, so which alert supplies the single-alert text is
			// arbitrary.
			postNotification(RedbullApplication.getAppContext(), regulationAlerts.entrySet().iterator().next().getValue());
		} else {
			// Cancels every notification of the app, not just this manager's id.
			clearNotificationManager();
		}
	}
}
