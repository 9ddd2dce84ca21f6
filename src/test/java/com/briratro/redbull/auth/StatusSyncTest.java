/*
 * Exercises StatusQueueManager, the service that uploads queued status changes and downloads the
 * driver's changes from the server. It also covers the StatusSyncQueue file that carries the
 * upload queue into a new process. Every test starts logged in, so the driver's auth token is
 * available. The service is built with Robolectric and started as ServiceManager starts it, after
 * which each test polls for the service's worker to reach the server or the database. tearDown
 * destroys the service so its worker cannot keep running into the next test.
 */
package com.briratro.redbull.auth;

import static com.briratro.redbull.auth.AuthTestSupport.DRIVER_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.status.StatusQueueManager;
import com.briratro.redbull.status.StatusSyncQueue;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Uploading and downloading status changes through StatusQueueManager, and the queue file. */
@RunWith(RobolectricTestRunner.class)
public class StatusSyncTest {

    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    /**
     * This is set only by tests that start the service and stays null otherwise, which tearDown
     * checks.
     */
    private ServiceController<StatusQueueManager> queueManager;

    @Before
    public void setUp() throws Exception {
        AuthTestSupport.reset();
        AuthTestSupport.login();
    }

    @After
    public void tearDown() {
        if (queueManager != null) {
            queueManager.destroy(); // ends the worker's back-off sleep
        }
    }

    /** The service as ServiceManager.startStatusSyncQueueManager starts it. */
    private void startQueueManager() {
        Intent intent = new Intent(RedbullApplication.getAppContext(), StatusQueueManager.class);
        // create() and then startCommand(0, 1) deliver the intent with no flags and start id 1, as
        // the system's onStartCommand call would.
        queueManager = Robolectric.buildService(StatusQueueManager.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void statusChangeIsUploadedWithTheDriversToken() throws Exception {
        // The driver goes on duty (as the dashboard does), which queues the status for upload.
        assertTrue(StatusMachine.getInstance().changeDriverStatus(3, "", DRIVER_ID, false, null, true));
        startQueueManager();

        // The upload runs on the service's worker, not this thread, so the test polls the server's
        // store until the first change arrives.
        assertTrue(AuthTestSupport.waitFor(() -> !server.server().getStored(LogbookServer.STATUS_CHANGES).isEmpty()));
        JsonObject stored = server.server().getStored(LogbookServer.STATUS_CHANGES).get(0);
        assertEquals(DRIVER_ID, stored.get("driverId").getAsInt());
        // 101 is the same account id that postToServer sends for this driver.
        assertEquals(101, stored.get("accountId").getAsInt());
        assertEquals(3, stored.get("statusCode").getAsInt());
        // The server's guid is written back to the stored status.
        assertTrue(AuthTestSupport.waitFor(() -> stored.get("guid").getAsString().equals(
                StatusChangeDBService.getInstance().getLastStatusChange(DRIVER_ID).getGuid())));
        // A count of 0 shows the accepted change has left the upload queue, so nothing is left to
        // send again.
        assertTrue(AuthTestSupport.waitFor(() -> StatusQueueManager.getStatusSyncQueueCount() == 0));
    }

    @Test
    public void statusChangesStoredOnTheServerAreDownloaded() throws Exception {
        // Another device of the driver's has sent a sleeper-berth status to the server.
        String guid = postToServer(4, new DateTime(DateTimeZone.UTC).minusHours(2));

        // The download is flagged before the service starts, so the service's first pass fetches
        // the driver's changes from the server.
        StatusQueueManager.setDriverStatusDownloadRequired();
        startQueueManager();

        // The downloaded change is recognised by the guid the server gave it, once it is the
        // newest change stored for the driver.
        assertTrue(AuthTestSupport.waitFor(() -> {
            StatusChange last = StatusChangeDBService.getInstance().getLastStatusChange(DRIVER_ID);
            return last != null && guid.equals(last.getGuid());
        }));
        assertEquals(4, StatusChangeDBService.getInstance().getLastStatusChange(DRIVER_ID).getStatusCode());
    }

    @Test
    public void uploadQueueIsReloadedFromItsFile() throws Exception {
        StatusChange sleeper = StatusMachine.getInstance().createStatusChange(4, DRIVER_ID);
        sleeper.setRemark("Rest area");
        // The reload below passes only if this add also wrote the item to the queue file, not just
        // to the in-memory queue.
        StatusQueueManager.addStatusChangeForUpload(sleeper, RedbullApplication.getAppContext());
        assertEquals(1, StatusQueueManager.getStatusSyncQueueCount());

        // A new process builds the queue again from its file.
        Field instance = StatusSyncQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The running singleton is kept so it can be put back in finally; code started later in
        // the test run still expects it.
        Object running = instance.get(null);
        // Clearing the static field makes getInstance build a new queue, and that queue can only
        // get its items from the file.
        instance.set(null, null);
        try {
            StatusSyncQueue reloaded = StatusSyncQueue.getInstance();
            assertEquals(1, reloaded.getCount());
            StatusChange item = reloaded.getFirstItem();
            assertEquals(4, item.getStatusCode());
            assertEquals(101, item.getAccountId());
            // The times are compared as epoch millis, so a different time zone after parsing does
            // not fail the check.
            assertEquals(sleeper.getStatusDateTimeUtc().getMillis(), item.getStatusDateTimeUtc().getMillis());
            assertEquals("Rest area", item.getRemark());
        } finally {
            // This restores the singleton even when an assertion above fails.
            instance.set(null, running);
        }
    }

    /** Stores a status change on the stand-in with the driver's token; returns the guid it gave it. */
    private String postToServer(int statusCode, DateTime at) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("accountId", 101);
        body.addProperty("driverId", DRIVER_ID);
        body.addProperty("statusCode", statusCode);
        body.addProperty("statusDateTimeUtc", at.toString());
        body.addProperty("historyFlag", "C");
        HttpURLConnection c = (HttpURLConnection) new URL(server.server().getBaseUrl() + "/v1/hosstatuschanges").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The logged-in driver's token is sent in the same header the server checks for the app's
        // own requests.
        c.setRequestProperty("X-Auth-Token", SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getAuthToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response means the server has stored the change before its guid is read back.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
        List<JsonObject> stored = server.server().getStored(LogbookServer.STATUS_CHANGES);
        // The newest entry in the store is taken as this post's.
        return stored.get(stored.size() - 1).get("guid").getAsString();
    }
}
