/*
 * Serializes a queue list to JSON in a private file, reads it back into a list type the caller
 * gives, and copies those files to and from a folder on external storage. save and load touch only
 * the private file. copyToSD and copyFromSD both go through getSDDir and skip with a log line when
 * storage is not mounted.
 */
package com.briratro.redbull.filestorage;

import android.content.Context;
import android.os.Environment;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.rest.service.RestService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;

/**
 * File handling shared by the sync queue file managers and the inspection queue. A queue is stored as a JSON array, written
 * with the REST Gson so items keep the form they are uploaded in, in the app's private files dir.
 * The copy on external storage, in the FILE_SD_DIR folder, is the backup a queue restores from when
 * its own files are gone.
 */
public class SyncQueueFileStorage {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void save(Context context, String fileName, List<?> items) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, so each save writes the whole list anew.
        Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), UTF8);
        try {
            RestService.createGson().toJson(items, writer);
        } finally {
            // Closing flushes the writer; without it part of the JSON could stay in the buffer.
            writer.close();
        }
    }

    /**
     * A missing file makes openFileInput throw FileNotFoundException, while an empty file makes
     * Gson return null, which is the null case the callers document.
     */
    public static <T> List<T> load(Context context, String fileName, Type listType) throws IOException {
        Reader reader = new InputStreamReader(context.openFileInput(fileName), UTF8);
        try {
            return RestService.createGson().fromJson(reader, listType);
        } finally {
            reader.close();
        }
    }

    static void copyToSD(Context context, String fileName) throws IOException {
        File sdDir = getSDDir();
        if (sdDir == null) {
            FMLogger.getInstance().info("External storage not available, " + fileName + " not copied");
            return;
        }
        // mkdirs only runs when the folder does not exist yet; failing to create it is an error,
        // unlike an unmounted storage, which is only logged.
        if (!sdDir.isDirectory() && !sdDir.mkdirs()) {
            throw new IOException("Could not create " + sdDir.getAbsolutePath());
        }
        copy(context.getFileStreamPath(fileName), new File(sdDir, fileName));
    }

    static void copyFromSD(Context context, String fileName) throws IOException {
        File sdDir = getSDDir();
        if (sdDir == null) {
            FMLogger.getInstance().info("External storage not available, " + fileName + " not restored");
            return;
        }
        File sdFile = new File(sdDir, fileName);
        // length() is 0 for a missing file too, so a missing or empty backup never overwrites the
        // private file.
        if (sdFile.length() > 0) {
            copy(sdFile, context.getFileStreamPath(fileName));
            FMLogger.getInstance().info("Restored " + fileName + " from external storage");
        }
    }

    /**
     * The backup folder on external storage, or null when the storage is not mounted.
     */
    private static File getSDDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return new File(Environment.getExternalStorageDirectory(), ClassConstants.FILE_SD_DIR);
    }

    private static void copy(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            // FileOutputStream truncates the target; the nested try closes the input even when the
            // output cannot be opened.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, and only the count bytes actually read are
                // written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
