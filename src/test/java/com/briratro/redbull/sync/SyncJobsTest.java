package com.briratro.redbull.sync;

import static com.briratro.redbull.sync.SyncTestSupport.app;
import static com.briratro.redbull.sync.SyncTestSupport.nextStartedService;
import static com.briratro.redbull.sync.SyncTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.R;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.deviceadmin.DeviceAdministrator;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.receivers.LogbookAlarmReceiver;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.services.DataSyncService;
import com.briratro.redbull.services.ServerTimeService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.services.VehicleListService;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.ui.login.RegisterGCMTask;
import com.briratro.redbull.ui.settings.diagnostic.DiagnosticActivity;
import com.briratro.redbull.utilities.TimeProvider;
import com.google.gson.JsonObject;

import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The sync jobs, each against the server stand-in with the driver logged in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    /**
     * Every controller created by startAsSystem, destroyed in creation order in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SyncTestSupport.reset();
        SyncTestSupport.login();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) {
            s.destroy();
        }
    }

    /** Starts the service the app asked for, as the system would. */
    private <T extends android.app.Service> T startAsSystem(Class<T> type, Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Removes queued intents one at a time until one targets the given class. Intents before it
     * are discarded and intents without a component are skipped. If none matches, the queue ends
     * up empty and null is returned.
     */
    private static Intent startedService(Class<?> type) {
        for (Intent i = nextStartedService(); i != null; i = nextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** A queued assignment is stored by the server and the queue empties. */
    @Test
    public void syncAssignments() throws Exception {
        AssignmentQueueManager.addAssignmentForUpload(SyncTestSupport.assignment(), app());
        startAsSystem(AssignmentQueueManager.class, startedService(AssignmentQueueManager.class));

        // The queue count reaching zero signals the upload finished. The stored record is then
        // checked for the vehicle, driver and box values SyncTestSupport.assignment set.
        assertTrue(waitFor(() -> AssignmentQueueManager.getAssignmentSyncQueueCount() == 0));
        List<JsonObject> stored = server.server().getStored(LogbookServer.ASSIGNMENTS);
        assertEquals(1, stored.size());
        assertEquals(501, stored.get(0).get("vehicleId").getAsInt());
        assertEquals(1001, stored.get(0).get("driverId").getAsInt());
        assertEquals(356938035643801L, stored.get(0).get("boxImei").getAsLong());
    }

    /** The account's vehicles end up in the vehicle table. */
    @Test
    public void fetchVehicles() throws Exception {
        ServiceManager.startVehicleListService(app(), false);
        startAsSystem(VehicleListService.class, startedService(VehicleListService.class));

        assertTrue(waitFor(() -> VehicleDbService.getInstance().count() == 2));
        Set<Integer> ids = new HashSet<>();
        for (Vehicle v : VehicleDbService.getInstance().getVehicles()) {
            ids.add(v.getVehicleId());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(501, 502)), ids);
    }

    /** The server's clock is read into TimeProvider. */
    @Test
    public void syncServerTime() throws Exception {
        // Cleared first, so a non-null value afterwards can only come from this run.
        TimeProvider.getInstance().setServerTime(null);
        ServiceManager.startServerTimeService(app());
        startAsSystem(ServerTimeService.class, startedService(ServerTimeService.class));

        assertTrue(waitFor(() -> TimeProvider.getInstance().getServerTimeForStatus() != null));
        long skew = Math.abs(TimeProvider.getInstance().getServerTimeForStatus().getMillis() - System.currentTimeMillis());
        assertTrue("skew " + skew, skew < 60000);
    }

    /**
     * The log files and a database copy go to S3 (the S3 stand-in), each request signed through the
     * server's POST /v1/amazon/sign/; then the upload is no longer due and its time is set.
     */
    @Test
    public void uploadLogsToS3() throws Exception {
        DriverManager.getInstance().setLogUploadRequired(true);
        DriverManager.getInstance().setLastLogUploadTime(0L);
        SyncTestSupport.runLogUpload(server.server().getBaseUrl());

        Set<String> names = new HashSet<>();
        // Objects are stored under the bucket's directory. Each name is 14 digits, a dash, the
        // driver's first and last name, a dash and the source file name; that last group locates
        // the local file to compare with.
        for (File object : new File(server.s3().getStoreDir(), "gemini-logbook-diagnostic-us").listFiles()) {
            Matcher name = Pattern.compile("\\d{14}-Alex Sample-(.+)").matcher(object.getName());
            assertTrue(object.getName(), name.matches());
            names.add(name.group(1));
            byte[] sent = Files.readAllBytes(object.toPath());
            boolean db = name.group(1).equals("briratro_logbook.db");
            // The database is compared with the copy at the app's database path, and each log file
            // with its namesake under the app's log directory.
            byte[] now = Files.readAllBytes((db ? app().getDatabasePath(name.group(1))
                    : new File(app().getFilesDir(), "log/" + name.group(1))).toPath());
            // The log file goes on growing as the app logs the upload: it begins with the bytes sent.
            assertArrayEquals(db ? now : Arrays.copyOf(now, sent.length), sent);
        }
        // At least the database and one redbull_*.log file must have been sent.
        assertTrue(names.toString(), names.contains("briratro_logbook.db"));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.startsWith("redbull_") && n.endsWith(".log")));
        assertFalse(DriverManager.getInstance().isLogUploadRequired());
        assertTrue(DriverManager.getInstance().getLastLogUploadTime() > 0);
    }

    /** After login the push token is registered with the server (Play services present on the device). */
    @Test
    public void registerForPush() throws Exception {
        // Registers an enabled Play services package with the shadow package manager, the case
        // pushRegistrationNeedsPlayServices in SyncErrorPathsTest leaves out.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(gms);
        // Registered before the task runs so code 14 from this run is caught. It is stopped in
        // finally even when the wait fails.
        SyncTestSupport.Codes codes = new SyncTestSupport.Codes();
        try {
            new RegisterGCMTask(app()).execute();

            assertTrue(waitFor(() -> codes.seen.contains(14)));
        } finally {
            codes.stop();
        }
        List<JsonObject> stored = server.server().getStored(LogbookServer.PUSH_TOKENS);
        assertEquals(1, stored.size());
        assertEquals(1001, stored.get(0).get("driverId").getAsInt());
        // The stored token must be a non-empty lowercase hex string.
        assertTrue(stored.get(0).get("token").getAsString().matches("[0-9a-f]+"));
    }

    /** The diagnostics screen's button sends the dropped rows to the server and clears their flags. */
    @Test
    public void uploadDroppedItems() throws Exception {
        Assignment dropped = SyncTestSupport.assignment();
        dropped.setDropped(true);
        AssignmentDbService.getInstance().saveAssignment(dropped);
        // Device admin granted as the system would; the app's screens log out without it.
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app(), DeviceAdministrator.class));
        // setup() takes the activity through create, start and resume, so the button is laid out
        // before the visibility check.
        DiagnosticActivity activity = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        View button = activity.findViewById(R.id.diagnosticDroppedItemsButton);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The click handler runs synchronously; the upload it starts finishes in the background,
        // hence the wait below.
        button.performClick();

        assertTrue(waitFor(() -> AssignmentDbService.getInstance().getDroppedAssignments().isEmpty()));
        // Dropped rows reach the server as items whose value is the row's JSON text, so the
        // vehicle id appears inside that string.
        assertTrue(server.server().getStored(LogbookServer.ITEMS).stream()
                .anyMatch(i -> i.get("value").getAsString().contains("\"vehicleId\":501")));
    }

    /** The data-sync alarm starts the queue services that have work and forces the status download. */
    @Test
    public void periodicDataSync() throws Exception {
        AssignmentQueueManager.addAssignmentForUpload(SyncTestSupport.assignment(), app());
        // Set to false first, so the assertion below shows the sync itself set it.
        StatusQueueManager.mainDriverStatusChangeDownloadRequired = false;
        while (nextStartedService() != null) {
            // drop what earlier steps asked for
        }

        // The receiver is invoked directly with the data-sync action, and it queues a
        // DataSyncService start that is picked up on the next line.
        new LogbookAlarmReceiver().onReceive(app(), new Intent("com.briratro.redbull.services.DataSyncAlarm"));
        Intent sync = startedService(DataSyncService.class);
        // handleIntent runs the sync synchronously, so the services it requests are all queued
        // when it returns.
        Robolectric.buildIntentService(DataSyncService.class, sync).create().handleIntent();

        assertTrue(StatusQueueManager.mainDriverStatusChangeDownloadRequired);
        Set<String> started = new HashSet<>();
        // Drains everything queued after DataSyncService ran, and records the target class names.
        for (Intent i = nextStartedService(); i != null; i = nextStartedService()) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(StatusQueueManager.class.getName()));
        assertTrue(started.toString(), started.contains(AssignmentQueueManager.class.getName()));
    }
}
