/*
 * Formats log lines and sends each one to logcat and, once a log directory is set, to a rolling
 * set of files. Every level method ends in write, which always reaches logcat first and then asks
 * openWriter for a file. openWriter reuses the newest file until it passes the size limit and
 * deletes the oldest files when it starts a new one. init and write lock the same object, so a
 * directory change never overlaps a write.
 */
package com.briratro.redbull.logging;

import android.content.Context;
import android.util.Log;

import com.briratro.redbull.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Each line is time-stamped, tagged with its level and written to logcat and to
 * files under <filesDir>/log/ whose names end in "log" (LogUploadService uploads them). A file is
 * closed once it passes Constants.log_max_file_size_bytes, and only the newest
 * Constants.log_max_num_files files are kept.
 * <p>
 * There is one instance. Callers may fetch it before init runs (for example into fields); until
 * then it only writes to logcat, and from init on the same instance also writes the files.
 */
public class FMLogger {

    private static final String TAG = "Redbull";
    private static final String FILE_PREFIX = "redbull_";
    private static final String FILE_SUFFIX = ".log";

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final FMLogger instance = new FMLogger();

    /**
     * SimpleDateFormat keeps internal state; both formatters are used only inside the synchronized
     * write and the openWriter it calls.
     */
    private final SimpleDateFormat lineTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
    /**
     * Fixed-width fields from year down to millisecond make name order match creation order, which
     * listLogFiles relies on.
     */
    private final SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

    /**
     * Null until init succeeds; while it is null, write stops after logcat.
     */
    private File logDir;
    private File currentFile;
    private Writer writer;

    private FMLogger() {
    }

    /**
     * Points the logger at the app's files dir. A call with another files dir (a new application
     * instance) moves the logger to that dir.
     */
    public static FMLogger init(Context context) {
        synchronized (instance) {
            File dir = context == null ? null : new File(context.getFilesDir(), "log");
            // Repeating init with the same dir changes nothing and keeps the open file.
            if (dir != null && !dir.equals(instance.logDir)) {
                if (dir.isDirectory() || dir.mkdirs()) {
                    // Closing forces the next write to pick a file inside the new dir.
                    instance.closeWriter();
                    instance.logDir = dir;
                } else {
                    Log.e(TAG, "FMLogger: cannot create log directory " + dir.getAbsolutePath());
                }
            }
        }
        return instance;
    }

    public static FMLogger getInstance() {
        return instance;
    }

    public void info(String message) {
        write(Log.INFO, "INFO", message, null);
    }

    public void info(String message, Throwable t) {
        write(Log.INFO, "INFO", message, t);
    }

    /**
     * A user action or a dialog the user saw.
     */
    public void infoUI(String message) {
        write(Log.INFO, "UI", message, null);
    }

    /**
     * Traffic with the HOS box.
     */
    public void hos(String message) {
        write(Log.DEBUG, "HOS", message, null);
    }

    public void error(String message) {
        write(Log.ERROR, "ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        write(Log.ERROR, "ERROR", message, t);
    }

    private synchronized void write(int priority, String level, String message, Throwable t) {
        // A null message prints as "null"; a throwable adds its stack trace on the following
        // lines.
        String text = t == null ? String.valueOf(message) : message + "\n" + Log.getStackTraceString(t);
        Log.println(priority, TAG, text);
        if (logDir == null) {
            return;
        }
        try {
            Writer out = openWriter();
            out.write(lineTimeFormat.format(new Date()) + " [" + level + "] " + text + "\n");
            // Flushing each line keeps currentFile.length() current for the size check and leaves
            // nothing buffered.
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "FMLogger: cannot write log file", e);
            // The line still reached logcat; dropping the writer makes the next write reopen a
            // file.
            closeWriter();
        }
    }

    /**
     * Returns the writer of the current file, moving on to a new file when there is none yet or
     * the current one has reached the size limit.
     */
    private Writer openWriter() throws IOException {
        if (writer != null && currentFile.length() < Constants.log_max_file_size_bytes) {
            return writer;
        }
        closeWriter();
        File[] files = listLogFiles();
        File last = files.length > 0 ? files[files.length - 1] : null;
        // Reusing the newest file while it is under the limit means a restart or a new init
        // appends to it instead of adding a file.
        if (last != null && last.length() < Constants.log_max_file_size_bytes) {
            currentFile = last;
        } else {
            // The name is FILE_PREFIX, the creation time and FILE_SUFFIX, which matches the
            // listLogFiles filter.
            currentFile = new File(logDir, FILE_PREFIX + fileTimeFormat.format(new Date()) + FILE_SUFFIX);
            // The new file counts towards the limit, so delete down to one less.
            for (int i = 0; i <= files.length - Constants.log_max_num_files; i++) {
                // Example: with log_max_num_files 5 and seven files listed, i runs from 0 to 2 and
                // deletes the three oldest, leaving four plus the new one. With fewer than four
                // files the loop does not run.
                if (!files[i].delete()) {
                    Log.e(TAG, "FMLogger: cannot delete old log file " + files[i].getName());
                }
            }
        }
        // Opened in append mode, so reusing an existing file keeps its lines.
        writer = new FileWriter(currentFile, true);
        return writer;
    }

    /**
     * This logger's files, oldest first (the names carry their creation time).
     */
    private File[] listLogFiles() {
        // listFiles returns null when the dir is gone or unreadable, and that case becomes an
        // empty array.
        File[] files = logDir.listFiles((dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "FMLogger: cannot close log file", e);
            }
            // Cleared even after a failed close, so the next write never reuses a broken writer.
            writer = null;
        }
    }
}
