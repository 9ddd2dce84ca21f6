/*
 * Tests the inspection queue service end to end against the logbook server that the rule runs.
 * Each test logs a driver in, then queues an inspection or requests a download. It then finds the
 * service intent the code asked the system to start, runs that service under Robolectric, and
 * polls for the result, because the work finishes after startCommand returns. The queue count is
 * static and shared across tests, so the name ordering runs the failing upload last, and that test
 * measures its change against the count it finds.
 */
package com.briratro.redbull.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.database.InspectionDbService;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.services.ServiceManager;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * InspectionQueueManager uploads queued inspections to the server and
 * downloads the connected vehicle's inspections into the database. The failing-upload case runs
 * last, since the queue is static and keeps its item.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InspectionQueueManagerTest {

    /**
     * One IMEI serves as the inspections' boxIMEI and the connected vehicle's IMEI, so the second
     * test's download finds the inspection uploaded under it.
     */
    private static final long IMEI = 643801L;

    /**
     * The assertions read what this server stored, and the third test stops it so that the upload
     * cannot succeed.
     */
    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    private Application app;
    private ServiceController<InspectionQueueManager> service;

    @Before
    public void setUp() {
        // Both the login and the driver assignment are asserted, so a failing login stops the test
        // here instead of showing up later as a timeout in waitFor.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(200, RestService.getInstance().getLoginService().login("driver@mail.example", "driver-pass", false));
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
    }

    @After
    public void tearDown() {
        // service is still null if a test failed before startStartedQueueService built it; it is
        // destroyed before the driver and session are cleared.
        if (service != null) {
            service.destroy();
        }
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
    }

    @Test
    public void a_addedInspectionReachesServerAndLeavesQueue() throws Exception {
        // Queuing makes InspectionQueueManager request its own start, and startStartedQueueService
        // picks up the intent from that request.
        InspectionQueueManager.addInspectionForUpload(inspection("Left mirror cracked"), app);
        startStartedQueueService();

        // Both must hold together: the item left the queue and exactly one inspection was stored,
        // which rules out a double upload.
        assertTrue(waitFor(() -> InspectionQueueManager.getInspectionSyncQueueCount() == 0
                && server.server().getStored(LogbookServer.INSPECTIONS).size() == 1));
        JsonObject stored = server.server().getStored(LogbookServer.INSPECTIONS).get(0);
        assertEquals("Left mirror cracked", stored.get("notes").getAsString());
        assertEquals(IMEI, stored.get("boxIMEI").getAsLong());
    }

    @Test
    public void b_downloadSavesTheConnectedVehiclesInspections() throws Exception {
        // Another device of the account has uploaded an inspection of truck 501.
        assertEquals(200, RestService.getInstance().getInspectionService().uploadInspection(inspection("Brakes checked")));
        // This vehicle has the same IMEI as the uploaded inspection, so the download asks for that
        // box's inspections.
        Vehicle truck = new Vehicle();
        truck.setVehicleId(501);
        truck.setImei(IMEI);
        truck.setBoxType(17);
        VehicleManager.getInstance().setVehicle(truck);

        // Nothing is queued here to trigger a start, so the flag is set first and ServiceManager
        // requests the start.
        InspectionQueueManager.setDownloadRequired(true);
        ServiceManager.startInspectionSyncQueueManager(app);
        startStartedQueueService();

        assertTrue(waitFor(() -> {
            // The database is queried with the IMEI as a string; the match must have the same
            // notes and be marked uploaded, because it came from the server.
            for (Inspection i : InspectionDbService.getInstance().getVehicleInspections(String.valueOf(IMEI))) {
                if ("Brakes checked".equals(i.getNotes()) && i.isUploaded()) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void c_failedUploadStaysQueued() throws Exception {
        server.server().stop();
        // Items left by earlier tests stay in the static queue, so the count is taken before
        // adding instead of assuming zero.
        int before = InspectionQueueManager.getInspectionSyncQueueCount();
        InspectionQueueManager.addInspectionForUpload(inspection("Tyre worn"), app);
        startStartedQueueService();

        // The upload is tried at once and fails; the worker then waits before its retry.
        Thread.sleep(1500);
        // Exactly one more than before: the failed inspection was kept, neither dropped nor added
        // twice.
        assertEquals(before + 1, InspectionQueueManager.getInspectionSyncQueueCount());
        assertTrue(server.server().getStored(LogbookServer.INSPECTIONS).isEmpty());
    }

    /** Creates and starts the InspectionQueueManager that ServiceManager asked the system for. */
    private void startStartedQueueService() {
        Intent intent;
        do {
            // Started-service intents are popped in order, and those for other services are
            // skipped; a null means the list ran out without the queue manager's intent.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !InspectionQueueManager.class.getName().equals(intent.getComponent().getClassName()));
        assertTrue("InspectionQueueManager was not started", intent != null);
        // create and startCommand(0, 1) run onCreate and onStartCommand with the intent that was
        // found, so its extras reach the service.
        service = Robolectric.buildService(InspectionQueueManager.class, intent).create().startCommand(0, 1);
    }

    private static Inspection inspection(String notes) {
        Inspection i = new Inspection();
        i.setAccountId(101);
        i.setDriverId(1001);
        i.setDriverFirstname("Alex");
        i.setDriverLastname("Sample");
        i.setBoxIMEI(IMEI);
        i.setBoxType((byte) 17);
        i.setVehicleId(501);
        i.setTruck("Truck 501");
        i.setTrailer("TR-17");
        i.setInspectionDateUtc(new DateTime(DateTimeZone.UTC).withMillisOfSecond(0));
        i.setNotes(notes);
        return i;
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 10 s; the last check after the deadline still passes a
        // condition that became true during the final sleep.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
