/*
 * Stores one last-update marker per entity type and entity id as an ORMLite row. The
 * three-argument constructor builds it and getTime is its only accessor.
 */
package com.briratro.redbull.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The server's X-Last-Updated value for one entity type (400 statuses, 200 inspections) and
 * entity (driverId or box IMEI), sent back unchanged on the next download.
 */
@DatabaseTable(tableName = "sync_time_records")
public class SyncTimeRecord {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int entityType;

    /**
     * A long, so it can hold either a driver id or a box IMEI.
     */
    @DatabaseField
    private long entityId;

    @DatabaseField
    private long time;

    public SyncTimeRecord() {
        // for ORMLite
    }

    public SyncTimeRecord(int entityType, long entityId, long time) {
        this.entityType = entityType;
        this.entityId = entityId;
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
