package com.briratro.redbull.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.assignment.AssignmentSyncQueue;
import com.briratro.redbull.database.AssignmentDbService;
import com.briratro.redbull.database.DatabaseHelperManager;
import com.briratro.redbull.database.VehicleDbService;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.services.LogUploadService;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up for the sync-job tests: clean state, logging in as the app does, waiting, events. */
final class SyncTestSupport {

    /**
     * The credentials login sends; it asserts a 200 answer.
     */
    static final String USER = "driver@mail.example";
    static final String PASS = "driver-pass";

    private SyncTestSupport() {
    }

    static Context app() {
        return RedbullApplication.getAppContext();
    }

    /** Nobody logged in, no queued or stored assignments and vehicles (the database and queues outlive a test). */
    static void reset() throws Exception {
        logout();
        AssignmentSyncQueue.getInstance().clear();
        // Saved right after clearing, so the on-disk queue file is empty too and cannot bring
        // entries back.
        AssignmentSyncQueue.getInstance().saveToFile(app());
        AssignmentDbService.getInstance().clearTable();
        VehicleDbService.getInstance().clearTable();
    }

    static void logout() {
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
    }

    /** Online login of the main driver as AuthManager's task does it, then the driver assignment it ends with. */
    static void login() {
        assertEquals(200, RestService.getInstance().getLoginService().login(USER, PASS, false));
        // assignDriver's result is asserted so no test goes on without an active driver.
        assertTrue(ActiveDrivers.getInstance().assignDriver(false));
    }

    /** The server no longer knows the logged-in driver's token (e.g. it expired there). */
    static void expireToken() {
        Driver driver = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
        // Changes only the stored copy of the token, so the app's next request carries a value the
        // server does not accept.
        driver.setAuthToken("expired-token");
        SessionDriverPersistence.getInstance().saveAuthenticatedDriver(driver, false);
    }

    /** An assignment of the logged-in driver to vehicle 501, as LoginDispatcher builds one. */
    static Assignment assignment() {
        Assignment assignment = new Assignment();
        assignment.setVehicleId(501);
        assignment.setBoxImei(356938035643801L);
        assignment.setBoxType((byte) 17);
        // Needs login first: the account and driver ids are read from the active driver.
        assignment.setAccountId(ActiveDrivers.getInstance().getDriverInfo().getAccountId());
        assignment.setDriverId(ActiveDrivers.getInstance().getDriverInfo().getDriverId());
        // The current UTC time, taken when the assignment is built.
        assignment.setAssignmentDateUtc(new DateTime(DateTimeZone.UTC));
        return assignment;
    }

    /** The next service the app asked the system to start, or null. */
    static Intent nextStartedService() {
        // Each call removes one intent from the shadow's list, so callers that drain the list
        // consume those requests for later callers.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the main looper and waits (up to 10 s) for background work until the condition holds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline with a 50 ms sleep between checks gives roughly 200 tries. idle
        // runs the callbacks queued on the main looper, and the sleep lets background threads
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Runs LogUploadService as the system would and returns the requests it made to the server. Its S3 PUTs go
     * to the S3 stand-in (LogbookServerRule makes it the HTTPS proxy).
     */
    static List<String> runLogUpload(String serverUrl) throws Exception {
        // One process, one database: the app's open database is found at this app's database path.
        File db = app().getDatabasePath("briratro_logbook.db");
        // The copy is made only when the file is missing; an existing file at that path is left as
        // it is.
        if (!db.exists()) {
            db.getParentFile().mkdirs();
            Files.copy(new File(DatabaseHelperManager.getInstance().getHelper().getReadableDatabase().getPath()).toPath(),
                    db.toPath());
        }
        // Creating the Tap points RestService at it, so it must exist before the service runs. It
        // is stopped in finally so its port is released even if the upload throws.
        Tap tap = new Tap(serverUrl);
        try {
            Robolectric.buildIntentService(LogUploadService.class, new Intent(app(), LogUploadService.class))
                    .create().handleIntent();
        } finally {
            tap.stop();
        }
        // Returns the recorded lines in arrival order.
        return tap.requests;
    }

    /** Records the EventBusCodes the app posts. */
    public static class Codes {
        /**
         * Events can be delivered on the posting thread while the test thread reads the list,
         * hence a thread-safe list.
         */
        final List<Integer> seen = new CopyOnWriteArrayList<>();

        Codes() {
            EventBus.getDefault().register(this);
        }

        /**
         * EventBus calls public methods named onEvent, so this name and its visibility must stay
         * as they are.
         */
        public void onEvent(EventBusCodes code) {
            seen.add(code.getTaskIdentifier());
        }

        void stop() {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Sits between the app and the server stand-in and notes each request ("METHOD path body"), to see calls
     * the stand-in does not store (e.g. the S3 signing).
     */
    static class Tap {
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        Tap(String target) throws Exception {
            // Port 0 takes any free port. Backlog 0 leaves the queue length to the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                // The body is read fully before forwarding. Each recorded line reads, for example,
                // "POST /v1/amazon/sign/ " followed by the body text.
                byte[] body = ex.getRequestBody().readAllBytes();
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
                HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    // Only the first value of each request header is forwarded.
                    c.setRequestProperty(h.getKey(), h.getValue().get(0));
                }
                // Output is enabled only when there is a body, because HttpURLConnection turns a
                // GET into a POST once doOutput is set.
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                int status = c.getResponseCode();
                // For status 400 and above getInputStream throws, so the error stream is read
                // instead; it can be null, which gives an empty answer.
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                byte[] answer = in == null ? new byte[0] : in.readAllBytes();
                for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                    // The null key is the status line. Transfer-encoding and Content-length are
                    // dropped because sendResponseHeaders sets the length itself.
                    if (h.getKey() != null && !h.getKey().equalsIgnoreCase("Transfer-encoding")
                            && !h.getKey().equalsIgnoreCase("Content-length")) {
                        ex.getResponseHeaders().put(h.getKey(), h.getValue());
                    }
                }
                // A length of -1 tells HttpExchange there is no body; otherwise the exact byte
                // count is declared.
                ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            });
            http.start();
            // The app's server URL is switched to the tap here, and stop() does not switch it
            // back.
            RestService.getInstance().setServerSelectedByUser("http://127.0.0.1:" + http.getAddress().getPort());
        }

        void stop() {
            http.stop(0);
        }
    }
}
