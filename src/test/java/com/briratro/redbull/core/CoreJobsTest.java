/*
 * Runs each background job of the app core through the entry point the system or the app uses
 * (Application.onCreate, LogbookAlarmReceiver with an alarm action, the device-admin and
 * time-change receivers, or an intent service) and checks what it leaves behind: restored drivers,
 * scheduled alarms, started services, database rows, event-bus alerts, a stored flag, a log line
 * or the Bluetooth adapter state. Receivers only queue services on the shadow application, so a
 * test pops the queued intent and runs the service itself with handleIntent on the test thread.
 * setUp freezes the clock so that status times saved as offsets from NOW stay fixed, and tearDown
 * closes the alert gate, logs out and releases the clock. The helpers scheduledAlarmActions and
 * startedServices turn Robolectric shadow state into sets of names the assertions can search.
 */
package com.briratro.redbull.core;

import static com.briratro.redbull.ruleset.RegulationTestSupport.DR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.HOUR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.NOW;
import static com.briratro.redbull.ruleset.RegulationTestSupport.OFF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.eventbus.RegulationAlertEvent;
import com.briratro.redbull.eventbus.RegulationTimingsEvent;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.receivers.LogbookAlarmReceiver;
import com.briratro.redbull.receivers.TimeChangedReceiver;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.ruleset.RegulationTestSupport;
import com.briratro.redbull.ruleset.RegulationUtils;
import com.briratro.redbull.ruleset.validation.ViolationUtils;
import com.briratro.redbull.services.RegulationService;
import com.briratro.redbull.services.RestartBluetoothService;
import com.briratro.redbull.services.StatusGeneratorService;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.notifications.RegulationAlert;
import com.briratro.redbull.ui.notifications.RegulationAlertNotificationManager;
import com.briratro.redbull.utilities.AlarmScheduler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * One test per background job of the app core, each
 * started as the system or the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private Application app;

    @Before
    public void setUp() {
        // A fresh application per test; the bootstrap test casts it to RedbullApplication to call
        // onCreate a second time.
        app = RuntimeEnvironment.getApplication();
        RegulationTestSupport.freezeClock();
    }

    @After
    public void tearDown() {
        RegulationAlertNotificationManager.setReadyToFireNotifications(false);
        // Logs out the driver that most tests log in, so the next test starts with no driver.
        RegulationTestSupport.logout();
        RegulationTestSupport.releaseClock();
    }

    /** A cached driver with token and configuration is restored and the launch work scheduled. */
    @Test
    public void bootstrapRestoresCachedDriverAndSchedulesLaunchWork() {
        // Driver 501 on the National ruleset, cycle 8, with a day start two hours back; the login
        // stores the driver that onCreate is later expected to restore.
        RegulationTestSupport.login(501, RegulationUtils.NATIONAL_RULESET, 8, NOW - 2 * HOUR);
        // Because only the in-memory drivers are removed, driver 501 can come back only from what
        // the login stored.
        ActiveDrivers.getInstance().removeAllDrivers(); // a new process: nothing in memory

        ((RedbullApplication) app).onCreate();

        assertEquals(501, ActiveDrivers.getInstance().getDriver().getId());
        // The set is passed as the failure message so that a miss shows every action that was
        // scheduled.
        Set<String> alarms = scheduledAlarmActions();
        assertTrue(alarms.toString(), alarms.contains(AlarmScheduler.INTENT_EXECUTE_REGULATION_ALARM));
        assertTrue(alarms.contains(AlarmScheduler.INTENT_DATA_SYNC_ALARM));
        assertTrue(alarms.contains(AlarmScheduler.INTENT_HOURLY_STATUS_ALARM));
        assertTrue(alarms.contains(AlarmScheduler.INTENT_RECONNECTION_ALARM));
        // This drains the shadow queue of started services, so each service started by onCreate
        // appears once by class name.
        Set<String> services = startedServices();
        assertTrue(services.toString(), services.contains(RegulationService.class.getName()));
        assertTrue(services.contains(StatusQueueManager.class.getName()));
    }

    /** The regulation alarm evaluates a driver past the driving warning limit and raises an alert. */
    @Test
    public void regulationAlarmRaisesAlertForDriverPastLimit() {
        // Day start twelve hours back; the off-duty status 40 h back gives a long break before the
        // driving that starts 10.75 h back.
        RegulationTestSupport.login(502, RegulationUtils.NATIONAL_RULESET, 8, NOW - 12 * HOUR);
        RegulationTestSupport.save(502, OFF, 40);
        RegulationTestSupport.save(502, DR, 10.75); // 10 h 45 min driving: past the 10 h 30 min warning
        RegulationAlertNotificationManager.setReadyToFireNotifications(true); // as the dashboard does
        // The catcher must be registered before the service runs, because only registered
        // subscribers receive events posted during handleIntent.
        AlertCatcher catcher = new AlertCatcher();
        EventBus.getDefault().register(catcher);
        try {
            // The receiver itself only queues RegulationService; the evaluation happens when the
            // service is run below.
            new LogbookAlarmReceiver().onReceive(app, new Intent(AlarmScheduler.INTENT_EXECUTE_REGULATION_ALARM));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RegulationService.class.getName(), started.getComponent().getClassName());
            // handleIntent runs synchronously on the test thread, so every alert event has reached
            // the catcher before the finally block unregisters it.
            Robolectric.buildIntentService(RegulationService.class, started).create().handleIntent();
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
        // The test needs alert type 700 among the caught types; the message lists all of them on
        // failure.
        assertTrue("alerts: " + catcher.types, catcher.types.contains(700));
        // After the run the regulation alarm is in the schedule again.
        assertTrue(scheduledAlarmActions().contains(AlarmScheduler.INTENT_EXECUTE_REGULATION_ALARM));
    }

    /** A day-duty warning is a warning: it does not stand beside the same driver's day-duty violation. */
    @Test
    public void dayDutyWarningYieldsToItsViolation() {
        RegulationAlertNotificationManager alerts = RegulationAlertNotificationManager.getInstance();
        // The manager is a singleton shared across tests, so its list is cleared to make the size
        // check below start from zero.
        alerts.clearRegulationAlerts();
        RegulationTimingsEvent rte = new RegulationTimingsEvent();
        // The violation goes in first and the warning second, both for the same driver text and
        // timings event.
        alerts.addRegulationAlert(app, new RegulationAlert(app, ViolationUtils.DAY_DUTY_VIOLATION, "Driver 504", rte));
        alerts.addRegulationAlert(app, new RegulationAlert(app, ViolationUtils.DAY_DUTY_WARNING_IMMINENT, "Driver 504", rte));
        // One entry means the warning was not kept beside its violation.
        assertEquals(1, alerts.getRegulationAlerts().size());
    }

    /** The hourly alarm saves an hourly status change with the driver's current status. */
    @Test
    public void hourlyAlarmSavesHourlyStatus() {
        RegulationTestSupport.login(503, RegulationUtils.NATIONAL_RULESET, 8, NOW - 2 * HOUR);
        // This off-duty status, three hours back, is the current status the hourly job should
        // copy.
        RegulationTestSupport.save(503, OFF, 3);

        // The hourly action is handled without a started service, so the result can be read right
        // after onReceive.
        new LogbookAlarmReceiver().onReceive(app, new Intent(AlarmScheduler.INTENT_HOURLY_STATUS_ALARM));

        List<StatusChange> hourly = new ArrayList<>();
        // The range from four hours back to one hour ahead covers both the saved status and any
        // hourly row written at NOW; only the hourly rows are kept.
        for (StatusChange sc : StatusChangeDBService.getInstance()
                .getStatusChangesInTimeRangeIncludingHourly(NOW - 4 * HOUR, NOW + HOUR, 503)) {
            if (sc.isHourly()) {
                hourly.add(sc);
            }
        }
        assertEquals(1, hourly.size());
        assertEquals(OFF, hourly.get(0).getStatusCode());
        // The hourly row is machine-made, unlike a status the driver enters.
        assertFalse(hourly.get(0).isUserGenerated());
        assertTrue(scheduledAlarmActions().contains(AlarmScheduler.INTENT_HOURLY_STATUS_ALARM));
    }

    /** The system's device-admin callbacks set and clear the app's admin-active flag. */
    @Test
    public void deviceAdminCallbacksTrackAdminFlag() throws Exception {
        new DeviceAdministrator().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // A default of false means a true result can come only from a stored value; the check
        // after disabling uses the opposite default for the same reason.
        assertTrue(adminFlag(false));

        new DeviceAdministrator().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(adminFlag(true));
    }

    /** A clock change is written to the log file. */
    @Test
    public void clockChangeIsLogged() throws Exception {
        new TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));

        // listFiles gives null when the log folder is missing, which the next assertion catches.
        File[] files = new File(app.getFilesDir(), "log").listFiles((d, name) -> name.endsWith("log"));
        assertNotNull(files);
        StringBuilder all = new StringBuilder();
        // All matching files are joined because the test does not fix which file gets the line.
        for (File f : files) {
            all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        // Only the fixed prefix is checked, since the boot time that follows it differs from run
        // to run.
        assertTrue(all.toString().contains("System clock changed. Time since device boot:"));
    }

    /** The restart service turns the adapter off, then on again. */
    @Test
    public void restartBluetoothTurnsAdapterOffThenOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled so that the service has something to turn off.
        shadowOf(adapter).setEnabled(true);
        AtomicBoolean sawOff = new AtomicBoolean();
        AtomicBoolean done = new AtomicBoolean();
        // handleIntent blocks the test thread, so a second thread samples the adapter every 10 ms
        // to catch the moment it is off.
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                if (!adapter.isEnabled()) {
                    sawOff.set(true);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.start();
        Robolectric.buildIntentService(RestartBluetoothService.class,
                new Intent(app, RestartBluetoothService.class)).create().handleIntent();
        // Setting done ends the sampling loop; join waits up to five seconds for it to finish.
        done.set(true);
        watcher.join(5000);
        assertTrue(sawOff.get());
        // After the service returns, the adapter must be on again.
        assertTrue(adapter.isEnabled());
    }

    /** The status generator alarm makes the generator service add a status change. */
    @Test
    public void statusGeneratorAlarmAddsGeneratedStatus() {
        RegulationTestSupport.login(504, RegulationUtils.NATIONAL_RULESET, 8, NOW - 2 * HOUR);
        RegulationTestSupport.save(504, OFF, 3);

        // This action queues StatusGeneratorService, which is popped and run below.
        new LogbookAlarmReceiver().onReceive(app, new Intent(AlarmScheduler.INTENT_STATUS_GENERATOR_ALARM));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StatusGeneratorService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(StatusGeneratorService.class, started).create().handleIntent();

        StatusChange last = StatusChangeDBService.getInstance().getLastStatusChange(504);
        // The remark is also the failure message, so a wrong remark shows up in the report.
        assertTrue(last.getRemark(), last.getRemark().startsWith("[App Auto Generated]"));
        // Strictly later than three hours back excludes the off-duty status saved at exactly that
        // time, so the last status must be a new one.
        assertTrue(last.getStatusDateTimeUtc().getMillis() > NOW - 3 * HOUR);
    }

    /** The flag as stored in the app's session store (it has no getter: written, never read). */
    private boolean adminFlag(boolean defValue) throws Exception {
        // getSharedPreferences is not public, so it is looked up as a declared method and opened
        // with setAccessible before it is invoked.
        Method prefs = SessionDriverPersistence.class.getDeclaredMethod("getSharedPreferences");
        prefs.setAccessible(true);
        return ((SharedPreferences) prefs.invoke(SessionDriverPersistence.getInstance()))
                .getBoolean(SessionDriverPersistence.DEVICE_ADMIN_ACTIVE, defValue);
    }

    private Set<String> scheduledAlarmActions() {
        // Each scheduled alarm carries a PendingIntent whose saved intent holds the alarm action;
        // a set collapses repeated alarms for the same action.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Set<String> actions = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        // The loop pops intents until the queue is empty, so a later call sees only services
        // started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * EventBus finds onEvent by reflection, so the class and method are public; events arrive on
     * the posting thread, here the test thread running the service.
     */
    public static class AlertCatcher {
        final List<Integer> types = new ArrayList<>();

        public void onEvent(RegulationAlertEvent e) {
            types.add(e.getType());
        }
    }
}
