/*
 * Uploads the app's log files and then a copy of its logbook database to a storage bucket, but
 * only when a data connection exists and the driver manager reports that an upload is due. Each
 * intent is handled on the IntentService worker thread: running app processes are logged, each log
 * file is uploaded with up to five tries, and then the database is tried the same way. Every
 * upload sends a temporary underscore-prefixed copy under a key made of the device time, the
 * active driver's name and the file name, and deletes the copy afterwards. When the log pass ends
 * successful, the pending flag is cleared and the upload time is recorded.
 */
package com.briratro.redbull.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.utilities.DateUtils;
import com.briratro.redbull.utilities.NetworkUtils;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.aws.AWSUtility;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class LogUploadService extends IntentService {

    /**
     * Upper bound on upload calls per file: a file that fails five times in a row is given up on.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;
    private String appDirectory;
    private String logUploadBucket;
    private File databaseFile;
    private FMLogger logger;
    private AWSUtility s3utility;

    public LogUploadService() {
        super("LogUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s3utility = new AWSUtility(getApplicationContext());
        logger = FMLogger.getInstance();
        appDirectory = getApplicationContext().getFilesDir().getAbsolutePath();
        databaseFile = getApplicationContext().getDatabasePath("briratro_logbook.db");
        logUploadBucket = "gemini-logbook-diagnostic-us";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean logFileSuccess = false;

        // If either check fails, nothing is uploaded and logFileSuccess stays false, so the
        // pending flag and the last upload time are left as they were.
        if (NetworkUtils.hasDataConnection(getApplicationContext()) && DriverManager.getInstance().isLogUploadRequired()) {
            try {
                printRunningProcesses();
                File file = new File(appDirectory + "/log");
                logger.info("Starting log upload");
                // Every directory entry is visited, but only non-directories whose path ends in
                // "log" are uploaded; for example "app.log" is sent and "app.txt" is skipped.
                for (String fileName : file.list()) {
                    String absolutePath;
                    int attempts = 0;
                    do {
                        absolutePath = file.getAbsolutePath() + "/" + fileName;
                        // Set true before each pass so that a skipped entry leaves its loop after
                        // one pass; for an uploaded file it is replaced by the upload result. The
                        // value left by the last entry is what the end of the method acts on.
                        logFileSuccess = true;
                        if (!new File(absolutePath).isDirectory()) {
                            if (absolutePath.endsWith("log")) {
                                logFileSuccess = uploadSingleFile(absolutePath, fileName, s3utility, logger);
                                // Counted only when an upload is made: three failures and then a
                                // success take four calls, while five failures end the loop with
                                // the flag false.
                                attempts++;
                            }
                        }
                    } while (!logFileSuccess && attempts < MAX_RETRY_ATTEMPTS);
                }
                // Here the upload sits in the loop condition and attempts rises first, so a
                // database that never uploads is tried exactly five times. Its result does not
                // affect logFileSuccess.
                int attempts = 0;
                if (databaseFile != null) {
                    do {
                        attempts++;
                    } while (!uploadDatabaseFile(databaseFile.getAbsolutePath(), s3utility, logger) && attempts < MAX_RETRY_ATTEMPTS);
                }
            } catch (HttpUnauthorizedException hue) {
                // An unauthorized response ends the run, skipping any remaining files, and is
                // posted on the default EventBus for other components.
                logger.error("Log Upload unauthorized: " + hue);
                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
            } catch (Exception e) {
                logger.error("Log Upload exception : " + e);
            }
        }
        if (logFileSuccess) {
            DriverManager.getInstance().setLogUploadRequired(false);
            DriverManager.getInstance().setLastLogUploadTime(TimeProvider.getInstance().getCurrentDeviceTimeMillis());
        }
    }

    /**
     * Returns the storage call's result, or false on any exception; the temporary copy is deleted
     * in finally either way.
     */
    private boolean uploadDatabaseFile(String databaseFilePath, AWSUtility s3utility, FMLogger logger) {
        File file = null;
        boolean status = false;
        try {
            String localFilePath = createTemporaryCopy(databaseFilePath, logger);
            file = new File(localFilePath);

            String dateTimeForUpload = DateUtils.utcCalendarToUtcTimeStamp(DateUtils.getDeviceTimeCalendar());

            // For a timestamp T and driver "A B" the key is "T-A B-" followed by the database file
            // name. Missing driver info throws here, and the method returns false.
            String fileKey = dateTimeForUpload + "-" + ActiveDrivers.getInstance().getDriverInfo().getFullName() + "-" + "briratro_logbook.db";

            status = s3utility.putFile(logUploadBucket, fileKey, file);

            if (status) {
                logger.info(fileKey + " uploaded to s3.");
            } else {
                logger.error(fileKey + " upload to s3 failed.");
            }
        } catch (Exception e) {
            logger.error("LogUploadTask.uploadDatabaseFile(): " + e);
        } finally {
            try {
                if (file != null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            } catch (Exception e) {
                logger.error("LogUploadTask deleting temp database file: " + e);
            }
        }
        return status;
    }

    /**
     * Same copy, upload and delete steps as the database upload, but the key ends in the log
     * file's own name; with no active driver info nothing is sent and false is returned.
     */
    private boolean uploadSingleFile(String fullPathToFile, String fileName, AWSUtility s3utility, FMLogger logger) {
        String localFilePath = createTemporaryCopy(fullPathToFile, logger);
        File file = new File(localFilePath);
        boolean status = false;

        String dateTimeForUpload = DateUtils.utcCalendarToUtcTimeStamp(DateUtils.getDeviceTimeCalendar());
        try {
            if(ActiveDrivers.getInstance().getDriverInfo() != null) {
                String fileKey = dateTimeForUpload + "-" + ActiveDrivers.getInstance().getDriverInfo().getFullName() + "-" + fileName;

                status = s3utility.putFile(logUploadBucket, fileKey, file);

                if (status) {
                    logger.info(fullPathToFile + " uploaded to s3.");
                } else {
                    logger.error(fullPathToFile + " upload to s3 failed.");
                }
            }
        } catch (Exception e) {
            logger.error("LogUploadTask.uploadSingleFile(): " + e);
        } finally {
            try {
                file.delete();
            } catch (Exception e) {
                logger.error("LogUploadTask deleting temp file: " + e);
            }
        }
        return status;
    }

    /**
     * Copies the file 1024 bytes at a time into its own directory with "_" before the name, for
     * example ".../log/app.log" to ".../log/_app.log", and returns that path. On any open, read or
     * write failure it returns null; both streams are closed in finally.
     */
    private String createTemporaryCopy(String fileToCopyFullPath, FMLogger logger) {
        File fileToCopy = new File(fileToCopyFullPath);
        String tempFilePath = fileToCopy.getParent() + "/_" + fileToCopy.getName();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fileToCopyFullPath);
            fos = new FileOutputStream(tempFilePath);
            int count;
            byte[] buf = new byte[1024];
            while ((count = (fis.read(buf))) != -1) {
                fos.write(buf, 0, count);
            }
        } catch (Exception e) {
            logger.error("Failed to create temporary file  - " + tempFilePath, e);
            tempFilePath = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                logger.error("Failed to close streams", e);
            }
        }
        return tempFilePath;
    }

    /**
     * Writes one log line per running app process, marking packages that have a declared
     * permission whose name contains "BLE" or "BLUETOOTH".
     */
    private void printRunningProcesses() {
        List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
        for (AndroidAppProcess process : processes) {
            boolean hasBluetoothPermission = false;
            PermissionInfo[] permissions = new PermissionInfo[0];
            try {
                // With GET_PERMISSIONS this array holds the permissions the package declares and
                // can be null, hence the check below. If the package is not found, the empty array
                // stays and the process is logged without the Bluetooth note.
                permissions = process.getPackageInfo(getApplicationContext(), PackageManager.GET_PERMISSIONS).permissions;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (permissions != null) {
                for (PermissionInfo permission : permissions) {
                    if (permission.name.contains("BLE") || permission.name.contains("BLUETOOTH")) {
                        hasBluetoothPermission = true;
                    }
                }
            }

            if (hasBluetoothPermission) {
                logger.info(process.getPackageName() + " HAS BLUETOOTH PERMISSION");
            } else {
                logger.info(process.getPackageName());
            }
        }
    }
}
