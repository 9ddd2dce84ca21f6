/*
 * Gathers the app's shared constants: control values, diagnostic codes, duty status codes, edit
 * flags, wake lock names, and file names for assignment, duty status change and inspection
 * records. It also holds device and push codes, a retry delay table, a distance factor and
 * driver-seat flags. Each nonzero diagnostic code is a distinct power of two (1 to 32), so codes
 * combined with a bitwise OR can still be told apart. getBEBOTime is the only method, and it just
 * indexes the delay table.
 */
package com.briratro.redbull;

/**
 * All members are static; nothing here is ever instantiated or changed.
 */
public class ClassConstants {

    // control specs
    public static final int
            SHIPPING_TRAILER_PROMPT = 600,
            SIMULATOR_MODE_VEHICLE_ID = 999,
            SIMULATOR_MODE_BOX_TYPE = 17,
            REGULATION_ALERT_ID = 20000,
            SYNC_TIME_INSPECTION = 200,
            SYNC_TIME_STATUS = 400;

    // Diagnostic Codes
    public static final int
            DIAGNOSTIC_CODE_OK = 0,
            DIAGNOSTIC_CODE_NO_GPS = 1,
            DIAGNOSTIC_CODE_NO_NETWORK = 2,
            DIAGNOSTIC_CODE_NO_ECM = 4,
            DIAGNOSTIC_CODE_BK_GPS = 8,
            DIAGNOSTIC_CODE_BK_NETWORK = 16,
            DIAGNOSTIC_CODE_BK_ECM = 32;

    // Status Codes
    public static final int
            STATUS_CODE_NO_STATUS = 0,
            STATUS_CODE_OFF_DUTY = 1,
            STATUS_CODE_DRIVING = 2,
            STATUS_CODE_ON_DUTY_NOT_DRIVING = 3,
            STATUS_CODE_SLEEPER_BERTH = 4,
            STATUS_CODE_DIAGNOSTIC = 5,
            STATUS_CODE_OFF_DUTY_WAITING_TIME = 11;

    // Modify Flags
    public static final int
            MODIFY_FLAG_CREATION_DRIVER = 0,
            MODIFY_FLAG_AMENDED_DRIVER = 2;

    // Wake lock names
    public static final String
            LOCK_NAME_LOGIN = "com.briratro.redbull.ui.login.LoginActivity",
            LOCK_NAME_STATIC = "com.briratro.redbull.WakeLock";

    /**
     * Each record type has three names: the main file, a ".bk" backup, and a ".bk.tmp" name formed
     * by adding ".tmp" to the backup name.
     */
    public static final String
            FILE_ASSIGNMENT = "assignment_reveal.dat",
            FILE_ASSIGNMENT_BACKUP = "assignment_reveal.dat.bk",
            FILE_ASSIGNMENT_BACKUP_TMP = "assignment_reveal.dat.bk.tmp";

    /**
     * Duty status change files follow the same main, backup and temporary-backup pattern as the
     * assignment files.
     */
    public static final String
            FILE_HOSSTATUSCHANGE = "driverstatus_reveal.dat",
            FILE_HOSSTATUSCHANGE_BACKUP = "driverstatus_reveal.dat.bk",
            FILE_HOSSTATUSCHANGE_BACKUP_TMP = "driverstatus_reveal.dat.bk.tmp";

    /**
     * Inspection files use the same three-name pattern.
     */
    public static final String
            FILE_INSPECTION = "inspection_reveal.dat",
            FILE_INSPECTION_BACKUP = "inspection_reveal.dat.bk",
            FILE_INSPECTION_BACKUP_TMP = "inspection_reveal.dat.bk.tmp";

    public static final String FILE_SD_DIR = "BriraTro.Reveal.Logbook";

    // Devices
    public static final int
            DEVICE_TYPE_ANDROID = 1,
            PUSH_DEVICE_TYPE_ANDROID = 3;

    // Push notification
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Miscellaneous
    public static final long[] BEBO_TME_ARRAY = { 10000, 300000, 600000, 900000, 1200000, 1200000, 1200000, 1200000 };
    public static final String PRIVACY_POLICY_URL = "http://privacy.logbook.example/privacy/PrivacyPolicy.html";
    public static final String VIDEO_TUTORIAL_URL = "http://help.logbook.example/help/en-us/index.html#videotutorials";
    /**
     * Multiply kilometres by this to get miles, e.g. 100 km times 0.621371192 gives 62.1371192
     * miles.
     */
    public static final double KM_TO_MILES = 0.621371192;

    /**
     * A byte holding 17, the same number as the int SIMULATOR_MODE_BOX_TYPE.
     */
    public static final byte CALAMP_BOX_TYPE = 17;

    /**
     * Six is below the eight entries of BEBO_TME_ARRAY, so any count from 0 to 6 is a valid index
     * for getBEBOTime.
     */
    public static final int RETRY_LIMIT = 6;

    /**
     * The seat flags are booleans, with false for the driver and true for the co-driver;
     * RedbullApplication passes DRIVER when it reads and assigns the cached driver.
     * NOT_FOR_MILEAGE is also false, so as a value it cannot be told apart from DRIVER.
     */
    public static final boolean
            DRIVER = false,
            CO_DRIVER = true,
            NOT_FOR_MILEAGE = false;

    /**
     * Returns the delay table entry at the retry count, e.g. 0 gives 10000, 2 gives 600000, and 4
     * through 7 all give 1200000, so the delay stops growing after index 4. A negative count or
     * one above 7 throws ArrayIndexOutOfBoundsException.
     */
    public static long getBEBOTime(int reTryCount) {
        return BEBO_TME_ARRAY[reTryCount];
    }
}
