/*
 * Restricts an existing file to read and write by its owner, and logs when the platform refuses
 * any of the changes.
 */
package com.briratro.redbull.utilities;

import android.content.Context;

import com.briratro.redbull.logging.FMLogger;

import java.io.File;

/**
 * Sets the permissions of the app's data files.
 */
public class FilePermissionEditor {

    /**
     * Makes the file readable and writable by the app only (rw-------).
     */
    public static void changeFilePermission(Context context, File file) {
        // A null or missing file is skipped without a log entry.
        if (file == null || !file.exists()) {
            return;
        }
        // Read, write and execute are first cleared for everyone, then read and write are given
        // back to the owner only. Because && stops at the first call that returns false, the later
        // bits are left unchanged and the error is logged.
        boolean changed = file.setReadable(false, false)
                && file.setWritable(false, false)
                && file.setExecutable(false, false)
                && file.setReadable(true, true)
                && file.setWritable(true, true);
        if (!changed) {
            FMLogger.getInstance().error("FilePermissionEditor: could not change permissions of " + file.getName());
        }
    }
}
