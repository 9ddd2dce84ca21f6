package com.briratro.redbull.sync;

import static com.briratro.redbull.sync.SyncTestSupport.app;
import static com.briratro.redbull.sync.SyncTestSupport.nextStartedService;
import static com.briratro.redbull.sync.SyncTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.briratro.redbull.LogbookServerRule;
import com.briratro.redbull.assignment.AssignmentQueueManager;
import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.rest.service.AWSSigningService;
import com.briratro.redbull.rest.service.IAsyncTaskCallback;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.rest.service.TestRestTemplate;
import com.briratro.redbull.server.LogbookServer;
import com.briratro.redbull.server.S3Server;
import com.briratro.redbull.services.DataSyncService;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.services.VehicleListService;
import com.briratro.redbull.ui.login.RegisterGCMTask;
import com.briratro.redbull.ui.settings.diagnostic.UploadDroppedItemsTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The rules and error paths the sync jobs rest on: refused items, a token the server no longer knows, no driver. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorPathsTest {

    @Rule
    public LogbookServerRule server = new LogbookServerRule();

    private SyncTestSupport.Codes codes;
    private ServiceController<?> service;

    @Before
    public void setUp() throws Exception {
        SyncTestSupport.reset();
        SyncTestSupport.login();
        codes = new SyncTestSupport.Codes();
    }

    @After
    public void tearDown() {
        codes.stop();
        if (service != null) {
            service.destroy();
        }
    }

    /** An assignment with neither vehicle nor box is not saved or queued. */
    @Test
    public void assignmentWithoutVehicleOrBoxIsRefused() {
        Assignment assignment = SyncTestSupport.assignment();
        assignment.setVehicleId(null);
        assignment.setBoxImei(null);

        AssignmentQueueManager.addAssignmentForUpload(assignment, app());

        assertEquals(0, AssignmentQueueManager.getAssignmentSyncQueueCount());
        assertEquals(0, AssignmentDbService.getInstance().count());
    }

    /** 401 on an assignment upload forces the logout (code 1000) and keeps the assignment queued. */
    @Test
    public void assignmentUploadRejectedTokenForcesLogoutAndKeepsItem() throws Exception {
        SyncTestSupport.expireToken();
        AssignmentQueueManager.addAssignmentForUpload(SyncTestSupport.assignment(), app());
        service = Robolectric.buildService(AssignmentQueueManager.class, nextStartedService()).create().startCommand(0, 1);

        assertTrue(waitFor(() -> codes.seen.contains(1000)));
        assertEquals(1, AssignmentQueueManager.getAssignmentSyncQueueCount());
        assertTrue(server.server().getStored(LogbookServer.ASSIGNMENTS).isEmpty());
    }

    /** 401 on the vehicle list forces the logout and leaves the vehicle table alone. */
    @Test
    public void vehicleFetchRejectedTokenForcesLogout() throws Exception {
        SyncTestSupport.expireToken();
        ServiceManager.startVehicleListService(app(), false);
        service = Robolectric.buildService(VehicleListService.class, nextStartedService()).create().startCommand(0, 1);

        assertTrue(waitFor(() -> codes.seen.contains(1000)));
        assertEquals(0, VehicleDbService.getInstance().count());
    }

    /** A refused dropped-items upload (401) keeps the rows flagged for the next try. */
    @Test
    public void droppedItemsRejectedTokenKeepsFlags() throws Exception {
        Assignment dropped = SyncTestSupport.assignment();
        dropped.setDropped(true);
        AssignmentDbService.getInstance().saveAssignment(dropped);
        SyncTestSupport.expireToken();
        final int[] error = {0};

        new UploadDroppedItemsTask(null, 0, new IAsyncTaskCallback() {
            public void onAsyncTaskSuccess(String message) {
            }

            public void onAsyncTaskError(String message, int errorCode) {
                error[0] = errorCode;
            }
        }).execute();

        assertTrue(waitFor(() -> error[0] == 500));
        assertTrue(codes.seen.contains(1000));
        assertEquals(1, AssignmentDbService.getInstance().getDroppedAssignments().size());
    }

    /** Without Google Play services on the device, push registration reports failure (15) and sends nothing. */
    @Test
    public void pushRegistrationNeedsPlayServices() throws Exception {
        new RegisterGCMTask(app()).execute();

        assertTrue(waitFor(() -> codes.seen.contains(15)));
        assertTrue(server.server().getStored(LogbookServer.PUSH_TOKENS).isEmpty());
    }

    /** The S3 Date header that gets signed is an RFC 822 date in English, whatever the device's language. */
    @Test
    public void logUploadSignsEnglishDateOnFrenchDevice() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.CANADA_FRENCH);
        List<String> requests;
        try {
            DriverManager.getInstance().setLogUploadRequired(true);
            requests = SyncTestSupport.runLogUpload(server.server().getBaseUrl());
        } finally {
            Locale.setDefault(saved);
        }

        List<String> signed = requests.stream().filter(r -> r.startsWith("POST /v1/amazon/sign/")).collect(Collectors.toList());
        assertFalse(signed.isEmpty());
        for (String r : signed) {
            assertTrue(r, r.matches("(?s).*\\\\n(Mon|Tue|Wed|Thu|Fri|Sat|Sun), \\d\\d (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d{4} .*"));
        }
    }

    /** S3 refuses a PUT signed with another secret than its own (403): nothing is stored and the upload stays due. */
    @Test
    public void logUploadWithWrongSignatureIsRefused() throws Exception {
        S3Server otherSecret = new S3Server(0, server.s3().getStoreDir(), "not-the-secret-the-server-signs-with");
        LogbookServerRule.useAsHttpsProxy(otherSecret);
        DriverManager.getInstance().setLogUploadRequired(true);
        DriverManager.getInstance().setLastLogUploadTime(0L);
        try {
            SyncTestSupport.runLogUpload(server.server().getBaseUrl());
        } finally {
            otherSecret.stop();
        }

        assertEquals(0, server.s3().getStoreDir().list().length);
        assertTrue(DriverManager.getInstance().isLogUploadRequired());
        assertEquals(0, DriverManager.getInstance().getLastLogUploadTime());
        StringBuilder log = new StringBuilder();
        for (File file : new File(app().getFilesDir(), "log").listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(log.toString().contains("Status Code: 403; Error Code: SignatureDoesNotMatch"));
    }

    /** The app's test REST template answers the S3 key call with a key that the signing service reads. */
    @Test
    public void testRestTemplateAnswersTheKeyCall() {
        assertEquals("API Test Key", new AWSSigningService(new TestRestTemplate(),
                SessionDriverPersistence.getInstance(), app()).getPublicSigningKey());
    }

    /** With nobody logged in the periodic sync starts nothing, even with an assignment queued. */
    @Test
    public void dataSyncWithoutDriverStartsNothing() {
        AssignmentQueueManager.addAssignmentForUpload(SyncTestSupport.assignment(), app());
        SyncTestSupport.logout();
        while (nextStartedService() != null) {
            // drop what earlier steps asked for
        }

        Robolectric.buildIntentService(DataSyncService.class, new Intent(app(), DataSyncService.class)).create().handleIntent();

        assertNull(nextStartedService());
    }
}
