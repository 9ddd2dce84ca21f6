/*
 * Typed front for the shared queue file storage that fixes the element type to Assignment; every
 * method delegates straight to SyncQueueFileStorage, so format, location and backup rules live
 * there.
 */
package com.briratro.redbull.filestorage;

import android.content.Context;

import com.briratro.redbull.model.Assignment;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Reads and writes the Assignment upload queue file for assignment/AssignmentSyncQueue.
 */
public class AssignmentSyncQueueFileManager {

    /**
     * The anonymous TypeToken subclass keeps the generic List<Assignment> type at run time, so
     * Gson builds Assignment elements instead of generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<Assignment>>() {}.getType();

    public static void saveSyncDataToFile(Context context, String fileName, List<Assignment> items) throws IOException {
        SyncQueueFileStorage.save(context, fileName, items);
    }

    /**
     * Null when the file holds no list.
     */
    public static List<Assignment> loadSyncDataFromFile(Context context, String fileName) throws IOException {
        return SyncQueueFileStorage.load(context, fileName, LIST_TYPE);
    }

    /**
     * Only logs and returns when external storage is not mounted.
     */
    public static void copyFileToSD(Context context, String fileName) throws IOException {
        SyncQueueFileStorage.copyToSD(context, fileName);
    }

    public static void copyFileFromSD(Context context, String fileName) throws IOException {
        SyncQueueFileStorage.copyFromSD(context, fileName);
    }
}
