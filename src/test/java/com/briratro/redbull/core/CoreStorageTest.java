/*
 * Checks that what the app stores comes back as it was written. It covers status changes in the
 * database, their JSON form through RestService's Gson, and the logger's files under the app's
 * files directory. Status changes are saved through RegulationTestSupport with a driver id, a
 * status code and a number of hours before NOW. logFiles lists the log files in name order so the
 * last one is taken as the file being written.
 */
package com.briratro.redbull.core;

import static com.briratro.redbull.ruleset.RegulationTestSupport.HOUR;
import static com.briratro.redbull.ruleset.RegulationTestSupport.NOW;
import static com.briratro.redbull.ruleset.RegulationTestSupport.OFF;
import static com.briratro.redbull.ruleset.RegulationTestSupport.ON;
import static com.briratro.redbull.ruleset.RegulationTestSupport.DR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briratro.redbull.Constants;
import com.briratro.redbull.database.StatusChangeDBService;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.rest.service.RestService;
import com.briratro.redbull.ruleset.RegulationTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 3: what the app stores comes back as stored (database, JSON, log files).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStorageTest {

    @Test
    public void statusChangesComeBackForTheirDriverAndRange() {
        // The third argument is hours before NOW: 30 h, 5 h and 1 h. The range NOW − 10 h to NOW
        // keeps only the 5 h and 1 h entries, and driver 402's change is excluded, leaving two
        // results in time order.
        RegulationTestSupport.save(401, OFF, 30);
        StatusChange on = RegulationTestSupport.save(401, ON, 5);
        StatusChange dr = RegulationTestSupport.save(401, DR, 1);
        RegulationTestSupport.save(402, ON, 2);

        ArrayList<StatusChange> got = StatusChangeDBService.getInstance()
                .getStatusChangesInTimeRange(NOW - 10 * HOUR, NOW, 401, false);

        assertEquals(2, got.size());
        assertEquals(on.getGuid(), got.get(0).getGuid());
        assertEquals(dr.getGuid(), got.get(1).getGuid());
        assertEquals(401, got.get(1).getDriverId());
        assertEquals(DR, got.get(1).getStatusCode());
        // The times are compared as millis so the check does not depend on time zone objects.
        assertEquals(dr.getStatusDateTimeUtc().getMillis(), got.get(1).getStatusDateTimeUtc().getMillis());
    }

    @Test
    public void statusChangeSurvivesJsonRoundTrip() {
        // Every optional field is set so the round trip exercises each of the object's JSON
        // mappings.
        StatusChange sc = RegulationTestSupport.status(403, ON, 2);
        DateTime reset = new DateTime(NOW - 40 * HOUR, DateTimeZone.UTC);
        sc.setLastWeeklyResetDateTimeUtc(reset);
        sc.setGpsDateTimeUtc(reset.plusMinutes(3));
        sc.setServerDateTimeUtc(reset.plusMinutes(5));
        sc.setDefer(true);
        sc.setDeferEnum((short) 2);
        sc.setBusinessName("Acme Haulage");
        sc.setBusinessAddress("1 Main St, Springfield");
        sc.setRemark("at the dock");
        sc.setjOdometer(1234.5f);

        // Separate Gson instances serialise and parse, so nothing held inside one instance can
        // make the result pass.
        String json = RestService.createGson().toJson(sc);
        StatusChange back = RestService.createGson().fromJson(json, StatusChange.class);

        assertEquals(sc.getStatusDateTimeUtc().getMillis(), back.getStatusDateTimeUtc().getMillis());
        assertEquals(reset.getMillis(), back.getLastWeeklyResetDateTimeUtc().getMillis());
        assertEquals(reset.plusMinutes(3).getMillis(), back.getGpsDateTimeUtc().getMillis());
        assertEquals(reset.plusMinutes(5).getMillis(), back.getServerDateTimeUtc().getMillis());
        assertTrue(back.isDefer());
        assertEquals(2, back.getDeferEnum());
        assertEquals("Acme Haulage", back.getBusinessName());
        assertEquals("1 Main St, Springfield", back.getBusinessAddress());
        assertEquals(sc.getGuid(), back.getGuid());
        assertEquals(403, back.getDriverId());
        assertEquals(ON, back.getStatusCode());
        // 'C' is not set in this test, so it comes from how the object was built and must survive
        // the round trip.
        assertEquals('C', back.getHistoryFlag());
        assertEquals("at the dock", back.getRemark());
        // A delta of 0 requires the float to come back exactly.
        assertEquals(1234.5f, back.getjOdometer(), 0f);
    }

    @Test
    public void loggerWritesToLogFileUnderFilesDir() throws Exception {
        // A distinctive line is logged so it can be found whatever else the files already hold.
        FMLogger.getInstance().info("tcore marker line");

        List<File> files = logFiles();
        assertTrue(files.size() >= 1);
        // The last file in name order is taken as the current one.
        String text = new String(Files.readAllBytes(files.get(files.size() - 1).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("[INFO] tcore marker line"));
    }

    @Test
    public void loggerStartsNewFilePastSizeLimit() {
        // The loop writes log_max_file_size_bytes / 10000 + 1 chunks, enough to pass the limit
        // once. For example, a 1,000,000-byte limit gives 101 chunks, or 1,010,000 characters.
        char[] chunk = new char[10000];
        Arrays.fill(chunk, 'x');
        int before = logFiles().size();
        for (int i = 0; i < Constants.log_max_file_size_bytes / chunk.length + 1; i++) {
            FMLogger.getInstance().info(new String(chunk));
        }
        List<File> files = logFiles();
        // Exactly one new file is expected, and the one before it, now second to last, must have
        // reached the limit.
        assertEquals(before + 1, files.size());
        assertTrue(files.get(files.size() - 2).length() >= Constants.log_max_file_size_bytes);
    }

    private static List<File> logFiles() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        File[] files = dir.listFiles((d, name) -> name.endsWith("log"));
        // listFiles gives null when the directory is missing, and that case becomes an empty list.
        List<File> list = new ArrayList<>(files == null ? new ArrayList<File>() : Arrays.asList(files));
        // Sorting by name lets callers treat the last entry as the newest file.
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }
}
