package com.briratro.redbull;

public class Constants {

    // Enums
    public enum UserRoles {
        DRIVER
    }

    /**
     * Base server addresses; API paths below are appended to one of these.
     */
    public static final String
            US_TEST_IN_URL  ="http://10.20.3.196:6656",
            US_TEST_EX_URL = "http://203.0.113.4:6656",
            US_LIVE_URL = "https://logbook.example",
            DEV_URL ="http://dev.logbook.example:6656";

    public static final String
            API_LOGIN = "/v1/login",
            API_GET_CONFIGURATION = "/v1/configuration";

    public final static String
            FLURRY_ANALYTICS_API_KEY_DEV = "YOUR_FLURRY_API_KEY_DEV",
            FLURRY_ANALYTICS_API_KEY_LIVE = "YOUR_FLURRY_API_KEY_LIVE";

    // Log buckets
    public static final String
            log_bucket_test = "da-bucket-test",
            log_bucket_live = "gemini-logbook-diagnostic-us";

    // log settings
    public static final boolean
            log_debug = true;

    /**
     * Log rotation keeps at most 20 files of about 200000 bytes each, roughly 4 MB in total.
     */
    public static final int
            log_max_num_files = 20,
            log_max_file_size_bytes = 200000;

    // Timing
    public static final int
            milliseconds_in_a_second = 1000,
            seconds_in_a_minute = 60;

    // push reconnection interval
    public static final int reconnection_minutes = 2;

    public static final int sync_minutes = 15;

    // Status Refresh
    public static final int
            hos_data_refresh_seconds = 10,
            status_generator_seconds = 10;


    //
    // S I M U L A T O R   S E T T I N G S
    //

    // Toggle very quick refresh timings for demo purposes
    public static final boolean TIME_WARP = false;          // uses warp_factor
    /**
     * Only has an effect when TIME_WARP is true.
     */
    public static final int WARP_FACTOR = 240;

    // Enable demo mode timings and status generator
    public enum Modes {DEMO_MODE, DEV_MODE, OFF}

    /**
     * A compile-time constant, so switching modes needs a rebuild.
     */
    public static final Modes mode = Modes.OFF;

    public static final boolean ENABLE_STATUS_GENERTOR = false;

    // Exclude GenX boxes from results
    public static final boolean EXCLUDE_GENX = false;

    // Status Driving
    public static final int QTY_SEC_AUTO_DRIVING = 0;
    /**
     * Minutes before an automatic switch to on-duty.
     */
    public static final int QTY_MINS_AUTO_ON_DUTY = 2;

    // Vehicle Info request interval
    public static final int QTY_SEC_TO_GET_PVT = 10;        // Interval to poll PVT data
    public static final int QTY_MINS_BT_WARNING_DELAY = 1; // BT warning delay

    public static final boolean DISABLE_DEVICE_ADMIN = false;
    /**
     * Compile-time flag; branches testing it are fixed at build.
     */
    public static final boolean LIVE_BUILD = true;

    public static final String CRASHLYTICS_DRIVERID_TAG = "DriverId";
    public static final String CRASHLYTICS_CODRIVERID_TAG = "CoDriverId";
    public static final String PERFORMANCE = "http://performance.logbook.example/";
    public static final String STAGING = "http://staging.logbook.example/";

    /**
     * Every selectable server, listed in display order; LIVE_SERVER_URLS keeps only the live one.
     */
    public static final String[] ALL_SERVER_URLS = {
            PERFORMANCE,
            STAGING,
            DEV_URL,
            US_TEST_IN_URL,
            US_TEST_EX_URL,
            US_LIVE_URL
    };

    public static final String[] LIVE_SERVER_URLS = {
            US_LIVE_URL
    };
}
