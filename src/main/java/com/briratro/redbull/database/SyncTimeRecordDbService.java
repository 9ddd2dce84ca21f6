/*
 * Reads and writes sync timestamps, keyed by an entity type code and an entity id, by handing each
 * call to the database helper obtained through BaseDbService. Each method first refreshes the
 * inherited helper reference. Query errors are logged and become a zero result or a no-op, while
 * clearTable lets SQLException reach the caller.
 */
package com.briratro.redbull.database;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.SyncTimeRecord;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class SyncTimeRecordDbService extends BaseDbService {
  
  private SyncTimeRecordDbService() {

  }

  /**
   * When the inherited instance field is null, each call builds a new service; otherwise that
   * field is cast to this type and returned.
   */
  public static SyncTimeRecordDbService getInstance() {
    return instance == null ? new SyncTimeRecordDbService() : (SyncTimeRecordDbService) instance;
  }

  public long getSyncTime(int entityType, long entityId) {
    // Callers receive zero when the helper throws, so zero cannot be told apart from a failed
    // lookup.
    long syncTime = 0L;
    databaseHelper = this.getHelper();
    try {
      syncTime = databaseHelper.getSyncTime(entityType, entityId);
    } catch (SQLException e) {
      FMLogger.getInstance().error("Exception getting sync time for entityType " + entityType + " with entityId " + entityId + " | ", e);
    }
    return syncTime;
  }
  
  public void saveSyncTime(int entityType, long entityId, long syncTime) {
    try {
      databaseHelper = this.getHelper();
      databaseHelper.saveSyncTime(entityType, entityId, syncTime);
    } catch (SQLException e) {
      FMLogger.getInstance().error("Exception saving sync time for entityType " + entityType + " with entityId " + entityId + " | ", e);
    }
  }
  
  public void clearTable() throws SQLException {
    databaseHelper = this.getHelper();
    TableUtils.clearTable(databaseHelper.getConnectionSource(), SyncTimeRecord.class);    
  }
  
  public int count() {
    databaseHelper = this.getHelper();
    return databaseHelper.countSyncTimeRecord();
  }
}
