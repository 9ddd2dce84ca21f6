/*
 * Keeps the app's local SQLite store through ORMLite: it creates and migrates ten tables, then
 * offers save, query, count and delete calls for drivers, configuration and timezones, shipping
 * references, inspections, status changes, sync times, vehicles, assignments and HOS
 * notifications. Each public call reaches its table through a private getter that lazily builds a
 * RuntimeExceptionDao and keeps it in a field until close() clears every field. The status-change
 * lookups share a filter on driverId, historyFlag 'C' and isViolation false, then sort on
 * statusDateTimeUtc and often keep one row to find the record before, at or after a time. Failures
 * surface in mixed ways: some methods declare SQLException, some log and return null, 0, -1 or an
 * empty list, and DAO calls raise unchecked exceptions.
 */
package com.briratro.redbull.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.R;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverConfiguration;
import com.briratro.redbull.model.DriverConfigurationDetail;
import com.briratro.redbull.model.DriverTimezone;
import com.briratro.redbull.model.HosNotification;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.ShippingReference;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.model.SyncTimeRecord;
import com.briratro.redbull.model.Vehicle;
import com.briratro.redbull.utilities.security.SecurityManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

/**
 * Android's open-helper lifecycle calls onCreate for a new database file and onUpgrade when the
 * stored version is below DATABASE_VERSION.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * File name handed to the open helper; changing it opens a different, empty database rather
	 * than renaming the existing one.
	 */
	public static final String DATABASE_NAME = "briratro_logbook.db";
	/**
	 * Compared with the version stored in the file; raising it makes onUpgrade run, and each raise
	 * needs a matching oldVersion block there.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * These DAO fields are filled lazily by the private get...Dao methods and reset to null by
	 * close(), so a closed helper rebuilds them on next use.
	 */
	private RuntimeExceptionDao<DriverConfigurationDetail, Integer> configurationRuntimeDao = null;
	private RuntimeExceptionDao<DriverTimezone, Integer> timezonesRuntimeDao = null;
	private RuntimeExceptionDao<ShippingReference, Integer> shippingRuntimeDao = null;
	private RuntimeExceptionDao<Inspection, Integer> inspectionRuntimeDao = null;
	private RuntimeExceptionDao<StatusChange, Integer> statusRuntimeDao = null;
	private RuntimeExceptionDao<SyncTimeRecord, Integer> syncTimeRuntimeDao = null;
	private RuntimeExceptionDao<Vehicle, Integer> vehicleRuntimeDao = null;
	private RuntimeExceptionDao<Driver, Integer> driverRuntimeDao = null;
	private RuntimeExceptionDao<Assignment, Integer> assignmentRuntimeDao = null;
	private RuntimeExceptionDao<HosNotification, Integer> hosNotificationRuntimeDao = null;
	private FMLogger logger = FMLogger.getInstance();

	public DatabaseHelper(Context context) {
		// R.raw.ormlite_config is ORMLite's pre-generated table configuration, which lets DAOs be
		// built without reading field annotations at runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	/**
	 * This is called when the database is first created. Usually you should call
	 * createTable statements here to create the tables that will store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The createTable calls run in order; the first failure is logged and rethrown unchecked,
		// so opening the database fails rather than carrying on with only part of the schema.
		try {
			TableUtils.createTable(connectionSource, Driver.class);
			TableUtils.createTable(connectionSource, DriverConfigurationDetail.class);
			TableUtils.createTable(connectionSource, DriverTimezone.class);
			TableUtils.createTable(connectionSource, ShippingReference.class);
			TableUtils.createTable(connectionSource , Inspection.class);
			TableUtils.createTable(connectionSource, StatusChange.class);
			TableUtils.createTable(connectionSource,SyncTimeRecord.class);
			TableUtils.createTable(connectionSource,Vehicle.class);
			TableUtils.createTable(connectionSource,Assignment.class);
			TableUtils.createTable(connectionSource,HosNotification.class);
		} catch (SQLException e ) {
			Log.e(DatabaseHelper.class.getName(), "Cannot create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		if(oldVersion < 2) {
			try {
				// Version 2 adds the defer column, the HosNotification table and two business
				// columns on configuration; a fresh install gets its schema from onCreate and
				// never passes through here.
				getStatusChangeDao().executeRaw("ALTER TABLE 'status_changes' ADD COLUMN defer BOOLEAN");
				TableUtils.createTable(connectionSource, HosNotification.class);
				getConfigurationDao().executeRaw("Alter table 'configuration' ADD COLUMN businessName STRING");
				getConfigurationDao().executeRaw("Alter table 'configuration' ADD COLUMN businessAddress STRING");
			} catch (SQLException e){
				Log.e(DatabaseHelper.class.getName(), "Cannot upgrade database", e);
				throw new RuntimeException(e);
			}
		}

		if(oldVersion < 3){
			// Version 3 adds deferEnum and two business columns on status_changes;
			// RuntimeExceptionDao reports failures as unchecked exceptions, so an error here still
			// stops the upgrade.
			getStatusChangeDao().executeRaw("ALTER TABLE 'status_changes' ADD COLUMN deferEnum INT");
			getStatusChangeDao().executeRaw("Alter table 'status_changes' ADD COLUMN businessName STRING");
			getStatusChangeDao().executeRaw("Alter table 'status_changes' ADD COLUMN businessAddress STRING");
		}

	}

	/**
	 * Each getter builds its DAO on first call and reuses the field afterwards; onUpgrade relies
	 * on this, since it calls these getters before any other method may have run.
	 */
	private RuntimeExceptionDao<DriverConfigurationDetail, Integer> getConfigurationDao() {
		if (configurationRuntimeDao == null) {
			configurationRuntimeDao = getRuntimeExceptionDao(DriverConfigurationDetail.class);
		}
		return configurationRuntimeDao;
	}

	private RuntimeExceptionDao<DriverTimezone, Integer> getTimezonesDao() {
		if (timezonesRuntimeDao == null) {
			timezonesRuntimeDao = getRuntimeExceptionDao(DriverTimezone.class);
		}
		return timezonesRuntimeDao;
	}
	
	private RuntimeExceptionDao<Driver, Integer> getDriverDao() {
		if (driverRuntimeDao == null) {
			driverRuntimeDao = getRuntimeExceptionDao(Driver.class);
		}
		return driverRuntimeDao;
	}

	private RuntimeExceptionDao<ShippingReference, Integer> getShippingDao() {
		if (shippingRuntimeDao == null) {
			shippingRuntimeDao = getRuntimeExceptionDao(ShippingReference.class);
		}
		return shippingRuntimeDao;
	}

	private RuntimeExceptionDao<Inspection, Integer> getInspectionDao() {
		if (inspectionRuntimeDao == null) {
			inspectionRuntimeDao = getRuntimeExceptionDao(Inspection.class);
		}

		return inspectionRuntimeDao;
	}

	private RuntimeExceptionDao<StatusChange, Integer> getStatusChangeDao() {
		if (statusRuntimeDao == null) {
			statusRuntimeDao = getRuntimeExceptionDao(StatusChange.class);
		}
		return statusRuntimeDao;
	}

	private RuntimeExceptionDao<SyncTimeRecord, Integer> getSyncTimeDao() {
		if (syncTimeRuntimeDao == null) {
			syncTimeRuntimeDao = getRuntimeExceptionDao(SyncTimeRecord.class);
		}
		return syncTimeRuntimeDao;
	}

	private RuntimeExceptionDao<Vehicle, Integer> getVehiclesDao() {
		if (vehicleRuntimeDao == null) {
			vehicleRuntimeDao = getRuntimeExceptionDao(Vehicle.class);
		}
		return vehicleRuntimeDao;
	}


	private RuntimeExceptionDao<Assignment, Integer> getAssignmentsDao() {
		if (assignmentRuntimeDao == null) {
			assignmentRuntimeDao = getRuntimeExceptionDao(Assignment.class);
		}
		return assignmentRuntimeDao;
	}

	/**
	 * Unlike the other getters, this one turns on ORMLite's object cache, so objects this DAO
	 * loads or saves are kept in a per-DAO cache keyed by id until the DAO is rebuilt after
	 * close().
	 */
	private RuntimeExceptionDao<HosNotification, Integer> getHosNotificationDao(){
		if(hosNotificationRuntimeDao == null){
			hosNotificationRuntimeDao = getRuntimeExceptionDao(HosNotification.class);
			hosNotificationRuntimeDao.setObjectCache(true);
		}

		return hosNotificationRuntimeDao;
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// super.close() runs first; the fields are then cleared so no DAO tied to the old
		// connection source is handed out again.
		super.close();
		driverRuntimeDao = null;
		configurationRuntimeDao = null;
		timezonesRuntimeDao = null;
		shippingRuntimeDao = null;
		inspectionRuntimeDao = null;
		statusRuntimeDao = null;
		syncTimeRuntimeDao = null;
		vehicleRuntimeDao = null;
		assignmentRuntimeDao = null;
		hosNotificationRuntimeDao = null;
	}

	/**
	 * Like every list method here, it casts ORMLite's query result to ArrayList, relying on the
	 * query returning that type.
	 */
	public ArrayList<Driver> getAllDrivers() throws SQLException {
		QueryBuilder<Driver, Integer> builder = getDriverDao().queryBuilder();
		return (ArrayList<Driver>)getDriverDao().query(builder.prepare());
	}

	/**
	 * createOrUpdate inserts when the driver's id is not in the table and updates that row
	 * otherwise.
	 */
	public void saveDriver(Driver driver) throws SQLException {
		getDriverDao().createOrUpdate(driver);
	}

	/**
	 * Looks the driver up by the stored authHeader column and passes only a single match through
	 * SecurityManager.decryptAuthToken; zero or several matches give null.
	 */
	public Driver getDriver(String authHeader) throws SQLException {
		Driver driver = null;
		QueryBuilder<Driver, Integer> builder = getDriverDao().queryBuilder();
		builder.where().eq("authHeader",authHeader);
		ArrayList<Driver> results = (ArrayList<Driver>)getDriverDao().query(builder.prepare());
		if (results.size() == 1) {
			driver = results.get(0);
			driver = SecurityManager.decryptAuthToken(driver);
		}
		return driver;
	}
	/**
	 * countOf returns a long; the cast to int keeps only the low 32 bits, which matters only past
	 * Integer.MAX_VALUE rows.
	 */
	public int countUserConfiguration() {
		return (int) getConfigurationDao().countOf();
	}

	public int countDriverTimezone() {
		return (int) getTimezonesDao().countOf();
	}
	
	/**
	 * Writes nothing unless both the configuration and its timezone list are present. The
	 * configuration row is upserted, then every timezone row for that driverId is deleted and the
	 * supplied list inserted, so the stored set is replaced: a driver with three stored zones and
	 * a new list of two ends with those two.
	 */
	public void saveUserConfiguration(DriverConfiguration userConfiguration) throws SQLException {

		if (userConfiguration.getConfiguration() != null && userConfiguration.getTimezones() != null) {
			getConfigurationDao().createOrUpdate(userConfiguration.getConfiguration());
			DeleteBuilder<DriverTimezone, Integer> deleteTimezonesBuilder = getTimezonesDao().deleteBuilder();
			deleteTimezonesBuilder.where().eq("driverId", userConfiguration.getConfiguration().getDriverId());
			getTimezonesDao().delete(deleteTimezonesBuilder.prepare());
			for (DriverTimezone utz : userConfiguration.getTimezones()) {
				getTimezonesDao().create(utz);
			}
		}
	}

	/**
	 * Returns null when a query fails, when the driver has no configuration row or when it has
	 * more than one; otherwise the result carries that row plus every timezone row with the same
	 * driverId, which may be an empty list.
	 */
	public DriverConfiguration getDriverConfiguration(long driverId){
		DriverConfiguration configuration = new DriverConfiguration();
		QueryBuilder<DriverConfigurationDetail, Integer> builder = getConfigurationDao().queryBuilder();
		ArrayList<DriverConfigurationDetail> results;
		try {
			builder.where().eq("driverId", driverId);
			 results = (ArrayList<DriverConfigurationDetail>)getConfigurationDao().query(builder.prepare());
		} catch (SQLException e) {
            logger.error("DatabaseHelper.getDriverConfiguration: ",e);
            return null;
		}
		if(results.size() == 1){
			configuration.setConfiguration(results.get(0));
			QueryBuilder<DriverTimezone, Integer> timezoneBuilder = getTimezonesDao().queryBuilder();
			ArrayList<DriverTimezone> timezones;
			try {
				timezoneBuilder.where().eq("driverId", driverId);
				timezones = (ArrayList<DriverTimezone>)getTimezonesDao().query(timezoneBuilder.prepare());
			} catch (SQLException e) {
                logger.error("DatabaseHelper.getDriverConfiguration: ",e);
				return null;
			}
			configuration.setTimezones(timezones);
		} else {
			configuration = null;
		}
		return configuration;
	}

	public int countSyncTimeRecord() {
		return (int) getSyncTimeDao().countOf();
	}

	/**
	 * Upserts by hand on the entityId and entityType pair: if syncRecordExists finds a row, the
	 * time column of every matching row is set to syncTime; otherwise the record built above is
	 * inserted, and it is used only on that insert path.
	 */
	public void saveSyncTime(int entityType, long entityId, long syncTime) throws SQLException {
		SyncTimeRecord syncTimeRecord = new SyncTimeRecord(entityType, entityId, syncTime);
		if (syncRecordExists(entityType, entityId)) {
			UpdateBuilder<SyncTimeRecord, Integer> builder = getSyncTimeDao().updateBuilder();
			builder.updateColumnValue("time", syncTime);

			Where<SyncTimeRecord, Integer> where =  builder.where();
			where.eq("entityId", entityId);
			where.and().eq("entityType", entityType);
			builder.update();
		} else {
			getSyncTimeDao().create(syncTimeRecord);
		}
	}

	/**
	 * Rows are sorted by time ascending and the first is taken, so this returns the smallest
	 * stored time for the pair, or 0 when none exists; saveSyncTime normally keeps a single row
	 * per pair.
	 */
	public long getSyncTime(int entityType, long entityId) throws SQLException {
		QueryBuilder<SyncTimeRecord, Integer> builder = getSyncTimeDao().queryBuilder();
		Where<SyncTimeRecord, Integer> where = builder.where();
		where.eq("entityId", entityId);
		where.and().eq("entityType", entityType);
		builder.orderBy("time", true);
		ArrayList<SyncTimeRecord> results = (ArrayList<SyncTimeRecord>) getSyncTimeDao().query(builder.prepare());
		long syncTime = 0;
		if (results.size() > 0) {
			syncTime = results.get(0).getTime();
		}
		return syncTime;
	}

	/**
	 * Loads all matching rows and only tests whether the list is non-empty.
	 */
	private boolean syncRecordExists(int entityType, long entityId) throws SQLException {
		QueryBuilder<SyncTimeRecord, Integer> builder = getSyncTimeDao().queryBuilder();
		Where<SyncTimeRecord, Integer> where = builder.where();
		where.eq("entityId", entityId);
		where.and().eq("entityType", entityType);
		ArrayList<SyncTimeRecord> results = (ArrayList<SyncTimeRecord>)getSyncTimeDao().query(builder.prepare());
		return (results.size() > 0);
	}

	/**
	 * Matches driverId and timezoneId together and returns the row only when exactly one exists,
	 * else null.
	 */
	public DriverTimezone getTimezone(int timezoneId, long driverId) throws SQLException {
		DriverTimezone timezone = null;
		QueryBuilder<DriverTimezone, Integer> builder = getTimezonesDao().queryBuilder();
		Where<DriverTimezone, Integer> where = builder.where();
		where.eq("driverId", driverId);
		where.and().eq("timezoneId", timezoneId);
		ArrayList<DriverTimezone> results = (ArrayList<DriverTimezone>) getTimezonesDao().query(builder.prepare());
		if (results.size() == 1) {
			timezone = results.get(0);
		}
		return timezone;
	}

	/**
	 * Maps a timezone name to its id by searching timezone rows of all drivers; the result is 0
	 * when no row matches, when more than one does, or when the query fails. Because rows are
	 * stored per driver, a name saved for two drivers yields two rows and therefore 0.
	 */
	public int resolveTimeZoneId(String timezoneName) {
		int resolveTz = 0;
		QueryBuilder<DriverTimezone, Integer> builder = getTimezonesDao().queryBuilder();
		Where<DriverTimezone, Integer> where = builder.where();
		ArrayList<DriverTimezone> result;
		try {
			where.eq("timezoneName", timezoneName);
			result = (ArrayList<DriverTimezone>) getTimezonesDao().query(builder.prepare());
		} catch (SQLException e) {
            logger.error("DatabaseHelper.resolveTimeZoneId(): could not resolve timezone name " + timezoneName);
			return resolveTz;
		}
		if (result.size() == 1) {
			resolveTz = result.get(0).getTimezoneId();
		}
		return resolveTz;
	}

	/**
	 * Returns the timezoneId of whichever row the database yields first for the driver, with no
	 * ordering applied, or 0 when the driver has none or the query fails.
	 */
	public int getATimeZoneId(long driverId) {
		int timezoneId = 0;
		QueryBuilder<DriverTimezone, Integer> builder = getTimezonesDao().queryBuilder();
		// ensure this query returns a single DriverTimezone object
		builder.limit(1l);
		Where<DriverTimezone, Integer> where = builder.where();
		ArrayList<DriverTimezone> result;
		try {
			where.eq("driverId", driverId);
			result = (ArrayList<DriverTimezone>) getTimezonesDao().query(builder.prepare());
		} catch (SQLException e) {
            logger.error("DatabaseHelper.resolveTimeZoneId(): could not get any timezone for " + driverId);
			return timezoneId;
		}
		if (result.size() == 1) {
			timezoneId = result.get(0).getTimezoneId();
		}
		return timezoneId;
	}

	// fetch any DriverTimezone object for this driver
	public DriverTimezone getATimeZoneObject(long driverId) {
		// Same lookup as getATimeZoneId but returns the row itself, or null when none is found or
		// the query fails; the extra braces below only form a block.
		DriverTimezone tz = null;
		QueryBuilder<DriverTimezone, Integer> builder = getTimezonesDao().queryBuilder();
		// ensure this query returns a single DriverTimezone object
		builder.limit(1l);
		Where<DriverTimezone, Integer> where = builder.where();
		ArrayList<DriverTimezone> result;{
			try {
				where.eq("driverId", driverId);
				result = (ArrayList<DriverTimezone>) getTimezonesDao().query(builder.prepare());
			} catch (SQLException e) {
                logger.error("DatabaseHelper.resolveTimeZoneId(): could not get any timezone for " + driverId);
				return tz;
			}
			if (result.size() == 1) {
				tz= result.get(0);
			}
		}
		return tz;
	}

	public int countShippingReferences() {
		return (int) getShippingDao().countOf();
	}
	
	/**
	 * Returns every stored reference with no date filtering.
	 */
	public ArrayList<ShippingReference> getShippingReferences() {
		return (ArrayList<ShippingReference>) getShippingDao().queryForAll();
	}

	/**
	 * Each and(2) call joins the two clauses added just before it, and or(3) joins the three
	 * resulting pairs: (start in [startOfDay, endOfDay)) or (end in that range) or (start before
	 * and end at or after it). With a day from 00:00 to 24:00, a reference from 22:00 the evening
	 * before to 02:00 matches the second pair and one spanning several days matches the third. On
	 * a query error the empty list created above is returned.
	 */
	public ArrayList<ShippingReference> getShippingReferencesForToday(DateTime startOfDay, DateTime endOfDay) {
		ArrayList<ShippingReference> references = new ArrayList<ShippingReference>();
		QueryBuilder<ShippingReference, Integer> builder = getShippingDao().queryBuilder();
		try {
			// starts in range, ends in range, or runs through the whole range
			Where<ShippingReference, Integer> where = builder.where();
			where.ge("startDateDate",startOfDay);
			where.lt("startDateDate",endOfDay);
			where.and(2);
			where.ge("endDateDate", startOfDay);
			where.lt("endDateDate",endOfDay);
			where.and(2);
			where.lt("startDateDate",startOfDay);
			where.ge("endDateDate",endOfDay);
			where.and(2);
			where.or(3);
			references = (ArrayList<ShippingReference>)getShippingDao().query(builder.prepare());
		} catch (SQLException e) {
			logger.error("DatabaseHelper.getShippingReferencesForToday(): ",e);
		}
		return references;
	}
	
	/**
	 * Deletes by the id column; no matching row is not an error.
	 */
	public void deleteShippingReference(int id) throws SQLException {
		DeleteBuilder<ShippingReference, Integer> builder = getShippingDao().deleteBuilder();
		builder.where().eq("id", id);
		getShippingDao().delete(builder.prepare());
	}
	
	/**
	 * Uses create, so an existing row is never updated; returns false only for null, since insert
	 * failures surface as unchecked exceptions from the DAO.
	 */
	public boolean saveShippingReference(ShippingReference sr) {
		boolean saved = false;
		if (sr != null) {
			getShippingDao().create(sr);
			saved = true;
		}
		return saved;	
	}

	/**
	 * Deletes through a WHERE on the primaryKey column, comparing the long argument in SQL rather
	 * than using the DAO's Integer id.
	 */
	public void deleteInspection(long primaryKey) throws SQLException {
		DeleteBuilder<Inspection, Integer> builder = getInspectionDao().deleteBuilder();
		builder.where().eq("primaryKey", primaryKey);
		getInspectionDao().delete(builder.prepare());
	}

	/**
	 * A null list is ignored; each item has updateDriverFullName called and is then upserted one
	 * by one, outside any transaction.
	 */
	public void saveInspections(ArrayList<Inspection> inspections) {
		if(inspections != null) {
			for(Inspection i:inspections){
				i.updateDriverFullName();
				this.saveInspection(i);
			}
		}
	}
	
	/**
	 * Null is ignored; otherwise createOrUpdate inserts or updates by id.
	 */
	public void saveInspection(Inspection inspection) {
		if(inspection != null){
			getInspectionDao().createOrUpdate(inspection);
		}
	}
	
	/**
	 * Builds boxIMEI = ? AND (driverFullname LIKE ? OR trailer LIKE ? OR notes LIKE ?). The LIKE
	 * values go in through SelectArg placeholders filled after the clause is built but before
	 * prepare, with the filter wrapped in % signs: a filter of "ab" becomes "%ab%" and matches any
	 * of the three columns containing it. An empty filter becomes "%%", matching every inspection
	 * for the box with a non-null value in one of those columns. On a query error the stack trace
	 * is printed and an empty list returned.
	 */
	public ArrayList<Inspection> filterInspectionReports(String boxIMEI, String filterString){
		ArrayList<Inspection> inspections;
		try {
			QueryBuilder<Inspection, Integer> builder = getInspectionDao().queryBuilder();
			Where<String, String> imeiClause= (Where<String, String>) (Where) builder.where();
			SelectArg driverFullNameSelectArg = new SelectArg();
			SelectArg trailerSelectArg = new SelectArg();
			SelectArg notesSelectArg = new SelectArg();
			// The eq, like and or calls each add a clause to the same Where, and the outer
			// and(...) then combines the clauses passed to it, so this nesting decides the
			// grouping.
			imeiClause.and(imeiClause.eq("boxIMEI",boxIMEI),imeiClause.or(
					imeiClause.like("driverFullname", driverFullNameSelectArg),
					imeiClause.like("trailer",trailerSelectArg),
					imeiClause.like("notes", notesSelectArg)));
			driverFullNameSelectArg.setValue("%"+filterString+"%");
			trailerSelectArg.setValue("%"+filterString+"%");
			notesSelectArg.setValue("%"+filterString+"%");
			inspections = new ArrayList<Inspection>(getInspectionDao().query(builder.prepare()));
		} catch (SQLException e) {
			e.printStackTrace();
			inspections = new ArrayList<Inspection>();
		}
		return inspections;
	}

	public int countInspections() {
		return (int) getInspectionDao().countOf();
	}

	/**
	 * Dropped inspections for one driver; the overload below returns them for all drivers.
	 */
	public ArrayList<Inspection> getDroppedInspections(int driverId) throws SQLException {
		QueryBuilder<Inspection, Integer> builder = getInspectionDao().queryBuilder();
		builder.where().eq("isDropped", true).and().eq("driverId", driverId);
		return (ArrayList<Inspection>) getInspectionDao().query(builder.prepare());
	}

	public ArrayList<Inspection> getDroppedInspections() throws SQLException {
		QueryBuilder<Inspection, Integer> builder = getInspectionDao().queryBuilder();
		builder.where().eq("isDropped", true);
		return (ArrayList<Inspection>) getInspectionDao().query(builder.prepare());
	}

	/**
	 * Newest first by inspectionDateUtc, limited to the given box and to inspections not marked
	 * dropped.
	 */
	public ArrayList<Inspection> getInspectionReports(String boxIMEI) throws SQLException {
		QueryBuilder<Inspection, Integer> builder = getInspectionDao().queryBuilder();
		builder.orderBy("inspectionDateUtc",false);
		builder.where().eq("boxIMEI", boxIMEI).and().eq("isDropped", false);
		return (ArrayList<Inspection>) getInspectionDao().query(builder.prepare());
	}

	public int countStatusChanges() {
		return (int) getStatusChangeDao().countOf();
	}

	/**
	 * Saves the whole list inside one ORMLite transaction, so a failure on any item rolls back
	 * those saved before it; an SQLException from the transaction is logged and not rethrown.
	 * Diagnostic items are skipped by saveStatusChange and do not count as failures.
	 */
	public void saveStatusChanges(final ArrayList<StatusChange> statusChanges) {
			try {
				TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (StatusChange statusChange : statusChanges) {
							saveStatusChange(statusChange);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				FMLogger.getInstance().error("Failed to save status changes in transaction");
			}
	}

	// returns primary key of newly inserted record, -1 if record save unsuccessful
	public Integer saveStatusChange(StatusChange statusChange) {
		Integer newId = -1;
		// Rows with STATUS_CODE_DIAGNOSTIC are never stored and leave the result at -1.
		if (statusChange.getStatusCode() != ClassConstants.STATUS_CODE_DIAGNOSTIC) {
			// When the guid matches exactly one current ('C') row, its primary key is copied in so
			// createOrUpdate targets that row; getKeyForGuid gives -1 for no match or several and
			// 0 when its query throws, and only -1 leaves the key unchanged.
			if (statusChange.getGuid() != null) {
				int primaryKey = getKeyForGuid(statusChange.getGuid());
				if (primaryKey != -1) {
					statusChange.setPrimaryKey(primaryKey);
				}
			}
			// If a current row with this guid exists, the loaded instance is saved instead, with
			// only status code, time, address, remark values, waiting time and history flag copied
			// over from the incoming object; all its other columns keep their stored values.
			StatusChange existingStatusChange = getStatusForGuid(statusChange.getGuid());
			if (existingStatusChange != null) {
				existingStatusChange.setStatusCode(statusChange.getStatusCode());
				existingStatusChange.setStatusDateTimeUtc(statusChange.getStatusDateTimeUtc());
				existingStatusChange.setAddress(statusChange.getAddress());
				existingStatusChange.setRemark(statusChange.getRemark());
				existingStatusChange.setRemark(statusChange.isRemark());
				existingStatusChange.setWaitingTime(statusChange.isWaitingTime());
				existingStatusChange.setHistoryFlag(statusChange.getHistoryFlag());
				statusChange = existingStatusChange;
			}
			// numLinesChanged is 1 for a single insert or update, and extractId then reads the
			// primary key from the saved object; a new row the database numbers 42 returns 42.
			Dao.CreateOrUpdateStatus createOrUpdateStatus = getStatusChangeDao().createOrUpdate(statusChange);
			if (createOrUpdateStatus.getNumLinesChanged() == 1) {
				//save successful, return new record primary key
				newId = getStatusChangeDao().extractId(statusChange);
			}
		}
		return newId;
	}

	/**
	 * Returns the single current ('C') row with this guid, or null when there are none, several,
	 * or the query throws.
	 */
	private StatusChange getStatusForGuid(String guid) {
		StatusChange statusChange = null;
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		ArrayList<StatusChange> results;
		try {
			builder.where().eq("guid", guid).and().eq("historyFlag", 'C');
			results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		} catch (SQLException e ) {
            logger.error("Status has no Guid");
			return statusChange;
		}
		if (results.size() == 1) {
			statusChange = results.get(0);
		}
		return statusChange;
	}

	private int getKeyForGuid(String guid){
		int primaryKey = -1;
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		ArrayList<StatusChange> results;
		try {
			builder.where().eq("guid",guid).and().eq("historyFlag", 'C');
			results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		} catch (SQLException e ) {
            logger.error("DatabaseHelper.getKeyForGuid(): ",e);
			return 0;
		}
		if (results.size() == 1) {
			primaryKey = results.get(0).getPrimaryKey();
		}
		return primaryKey;
	}

	/**
	 * Dropped current rows for one driver; the overload below covers all drivers.
	 */
	public ArrayList<StatusChange> getDroppedStatusChanges(int driverId) throws SQLException {
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("isDropped", true).and().eq("driverId", driverId).and().eq("historyFlag", 'C');
		return (ArrayList<StatusChange>) getStatusChangeDao().query(builder.prepare());
	}

	public ArrayList<StatusChange> getDroppedStatusChanges() throws SQLException {
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("isDropped", true).and().eq("historyFlag", 'C');
		return (ArrayList<StatusChange>) getStatusChangeDao().query(builder.prepare());
	}
	
	//Dont call from main thread
	//Returns either the first or the last status change for this driver
	public StatusChange getFirstOrLastStatusChange(boolean first, long driverId) throws SQLException {
		// Ascending order when first is true gives the earliest row, descending gives the latest;
		// only current, non-violation, non-hourly rows with a time are considered, and limit 1
		// keeps one. Unchecked DAO failures are rethrown as a checked SQLException.
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.orderBy("statusDateTimeUtc",first);
		builder.limit(1l);
		builder.where().eq("driverId",driverId).and().isNotNull("statusDateTimeUtc").and().eq("historyFlag", 'C').and().eq("isViolation", false).and().eq("isHourly", false);
		try {
			ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
			if(results.size() == 1){
				return results.get(0);
			} else {
				return null;
			}
		} catch (RuntimeException e){
			throw new SQLException();
		}
	}

	// Don't call on the main thread
	public ArrayList<StatusChange> getStatusChangesInTimeRange(long startUtcMillis, long endUtcMillis, long driverId, boolean getHourly) throws SQLException {
		// SQL BETWEEN includes both ends, so start 1000 and end 2000 ms match a row at exactly
		// 2000. Hourly rows are kept only when getHourly is true, results come oldest first, and
		// unchecked DAO failures become a checked SQLException.
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		Where<StatusChange, Integer> where = builder.where();
		where.eq("driverId",driverId);
		where.and().between("statusDateTimeUtc",new DateTime(startUtcMillis),new DateTime(endUtcMillis));
		where.and().isNotNull("statusDateTimeUtc");
		where.and().eq("historyFlag", 'C');
		where.and().eq("isViolation", false);
		if(!getHourly){
			where.and().eq("isHourly", false);
		}

		builder.orderBy("statusDateTimeUtc", true);
		try {
			ArrayList<StatusChange> statusChanges = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
			return statusChanges;
		} catch (RuntimeException e){
			throw new SQLException();
		}
	}
	
	/**
	 * Matches getStatusChangesInTimeRange with getHourly true, except that unchecked DAO failures
	 * pass through unchanged instead of becoming SQLException.
	 */
	public ArrayList<StatusChange> getStatusChangesInTimeRangeIncludingHourly(long startUtcMillis, long endUtcMillis, long driverId) throws SQLException {
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		Where<StatusChange, Integer> where = builder.where();
		where.eq("driverId",driverId);
		where.and().between("statusDateTimeUtc", new DateTime(startUtcMillis), new DateTime(endUtcMillis));
		where.and().isNotNull("statusDateTimeUtc");
		where.and().eq("historyFlag", 'C');
		where.and().eq("isViolation", false);
		builder.orderBy("statusDateTimeUtc", true);
		return (ArrayList<StatusChange>) getStatusChangeDao().query(builder.prepare());
	}
	
	//Dont call from main thread
	public StatusChange getPriorStatusChange(long dateTimeUtcMillis, long driverId) throws SQLException{
		// Latest non-hourly, current, non-violation row strictly before the time, via descending
		// order and limit 1; a row at exactly that time is not returned, whereas
		// getStatusChangeAtTime includes it.
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId).and().lt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis)).and().eq("isHourly",false).and().eq("historyFlag", 'C').and().eq("isViolation", false);
		builder.orderBy("statusDateTimeUtc", false);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Earliest row strictly after the time whose status code is neither driving nor diagnostic,
	 * with hourly and violation rows excluded; null when none.
	 */
	public StatusChange getNonDrivingStatusChangeAfterTime(long dateTimeUtcMillis, long driverId) throws SQLException{
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId)
		.and().gt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis))
		.and().eq("isHourly",false)
		.and().eq("historyFlag", 'C')
		.and().eq("isViolation", false)
		.and().ne("statusCode", ClassConstants.STATUS_CODE_DRIVING)
		.and().ne("statusCode", ClassConstants.STATUS_CODE_DIAGNOSTIC)
		.and().ne("isViolation", true);
		builder.orderBy("statusDateTimeUtc", true);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Earliest driving row strictly after the time, with the same hourly, history and violation
	 * filters as the method above.
	 */
	public StatusChange getDrivingStatusChangeAfterTime(long dateTimeUtcMillis, long driverId) throws SQLException{
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId)
		.and().gt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis))
		.and().eq("isHourly",false)
		.and().eq("historyFlag", 'C')
		.and().eq("isViolation", false)
		.and().eq("statusCode", ClassConstants.STATUS_CODE_DRIVING)
		.and().ne("statusCode", ClassConstants.STATUS_CODE_DIAGNOSTIC)
		.and().ne("isViolation", true);
		builder.orderBy("statusDateTimeUtc", true);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Earliest row of any status code strictly after the time, with the same filters.
	 */
	public StatusChange getStatusChangeAfterTime(long dateTimeUtcMillis, long driverId) throws SQLException{
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId).and().gt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis)).and().eq("isHourly",false).and().eq("historyFlag", 'C').and().eq("isViolation", false);
		builder.orderBy("statusDateTimeUtc", true);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}

    /**
     * Returns every such row after dateTime, oldest first, and takes a DateTime where the
     * single-row variants take milliseconds.
     */
    public ArrayList<StatusChange> getAllStatusesAfterTime(DateTime dateTime, long driverId) throws SQLException{
        QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
        builder.where().eq("driverId",driverId).and().gt("statusDateTimeUtc", dateTime).and().eq("isHourly",false).and().eq("historyFlag", 'C').and().eq("isViolation", false);
        builder.orderBy("statusDateTimeUtc", true);
        ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
        return results;
    }
	
	/**
	 * Latest row strictly before the time with hourly rows allowed but driving rows excluded.
	 */
	public StatusChange getPriorStatusChangeIncludingHourly(long dateTimeUtcMillis, long driverId) throws SQLException{
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId).and().lt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis)).and().eq("historyFlag", 'C').and().eq("isViolation", false).and().ne("statusCode", ClassConstants.STATUS_CODE_DRIVING);
		builder.orderBy("statusDateTimeUtc",false);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Earliest row strictly after the time, with hourly rows included and no status-code filter.
	 */
	public StatusChange getFollowingStatusChangeIncludingHourly(long dateTimeUtcMillis, long driverId) throws SQLException{
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId",driverId)
				.and().gt("statusDateTimeUtc", new DateTime(dateTimeUtcMillis))
				.and().eq("historyFlag", 'C')
				.and().eq("isViolation", false);
		builder.orderBy("statusDateTimeUtc", true);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if(results.size() == 1){
			return results.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Uses le, so a row exactly at the time counts; hourly and driving rows are both allowed,
	 * giving the nearest earlier-or-equal row of any kind.
	 */
	public StatusChange getPriorStatusChangeForMileage(long dateTimeUtcMillis, long driverId) throws SQLException {
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		builder.where().eq("driverId", driverId).and().le("statusDateTimeUtc", new DateTime(dateTimeUtcMillis)).and().eq("historyFlag", 'C').and().eq("isViolation", false);
		builder.orderBy("statusDateTimeUtc",false);
		builder.limit(1l);
		ArrayList<StatusChange> results = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if (results.size() == 1 ) {
			return results.get(0);
		} else {
			return null;
		}
	}

	public boolean updateStatusChange(StatusChange selectedStatus) {
		// True only when the object's id already existed and exactly one row was updated; a call
		// that inserts a new row returns false even though the row is written.
		Dao.CreateOrUpdateStatus cous = getStatusChangeDao().createOrUpdate(selectedStatus);
		return (cous.getNumLinesChanged() == 1 && !cous.isCreated() && cous.isUpdated());
	}

	public StatusChange getStatusChange(int primaryKey) throws SQLException {
		StatusChange statusChange = null;
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		// Returns the row only if it is current ('C'); the primary key of a non-current row gives
		// null.
		builder.where().eq("primaryKey", primaryKey).and().eq("historyFlag", 'C');
		ArrayList<StatusChange> result = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if (result.size() == 1) {
			statusChange = result.get(0);
		}
		return statusChange; 
	}

	public StatusChange getStatusChangeAtTime(DateTime timeForStatusChange, long driverId) throws SQLException {
		StatusChange statusChange = null;
		// Finds the status in effect at the given time: the latest current, non-violation,
		// non-hourly row at or before it. With rows at 08:00 and 10:00, a time of 09:30 returns
		// the 08:00 row and a time of exactly 10:00 returns the 10:00 row.
		QueryBuilder<StatusChange, Integer> builder = getStatusChangeDao().queryBuilder();
		// ensure this query returns a single StatusChange object
		builder.limit(1l);
		Where<StatusChange, Integer> where = builder.where();
		where.eq("driverId", driverId);
		where.and().eq("historyFlag", 'C');
		where.and().eq("isViolation", false);
		where.and().eq("isHourly", false);
		where.and().le("statusDateTimeUtc", new DateTime(timeForStatusChange));
		builder.orderBy("statusDateTimeUtc", false);
		ArrayList<StatusChange> result = (ArrayList<StatusChange>)getStatusChangeDao().query(builder.prepare());
		if (result.size() == 1) {
			statusChange = result.get(0);
		}
		return statusChange;
	}

	public void clipStatusChangeTable(){
		// Deletes every status change dated at or before one month before the device's current
		// time, across all drivers and history flags; errors are only printed.
		DateTime before = new DateTime().minusMonths(1);
		DeleteBuilder<StatusChange, Integer> builder = getStatusChangeDao().deleteBuilder();
		try {
			builder.where().le("statusDateTimeUtc", before);
			getStatusChangeDao().delete(builder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int countVehicles() {
		return (int) getVehiclesDao().countOf();
	}


	public ArrayList<Vehicle> getVehicles() {
		return (ArrayList<Vehicle>) getVehiclesDao().queryForAll();
	}

	public void saveVehicles(ArrayList<Vehicle> vehicles) {
		// Upserts each vehicle by id one at a time, without a transaction.
		for(Vehicle v : vehicles){
			getVehiclesDao().createOrUpdate(v);
		}
	}

	public void saveAssignment(Assignment assignment) {
		getAssignmentsDao().createOrUpdate(assignment);
	}

	public int countAssigments() {
		return (int) getAssignmentsDao().countOf();
	}

	public ArrayList<Assignment> getAssignments() {
		return (ArrayList<Assignment>) getAssignmentsDao().queryForAll();
	}

	public void deleteAssignments(ArrayList<Assignment> assignments) {
		// Each delete goes through deleteAssignment, so it matches on driver, box and vehicle
		// rather than on id.
		for (Assignment a : assignments) {
			this.deleteAssignment(a);
		}
	}

	public ArrayList<Assignment> getDroppedAssignments() throws SQLException {
		QueryBuilder<Assignment, Integer> builder = getAssignmentsDao().queryBuilder();
		builder.where().eq("isDropped", true);
		return (ArrayList<Assignment>) getAssignmentsDao().query(builder.prepare());
	}

	public void deleteAssignment(Assignment assignment){
		// Removes every row matching the assignment's driverId, boxImei and vehicleId together;
		// errors are printed and otherwise ignored.
		DeleteBuilder<Assignment, Integer> builder = getAssignmentsDao().deleteBuilder();
		try {
			builder.where().eq("driverId", assignment.getDriverId()).and().eq("boxImei", assignment.getBoxImei()).and().eq("vehicleId", assignment.getVehicleId());
			getAssignmentsDao().delete(builder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int countHosNotificationRecords() {
		return (int) getHosNotificationDao().countOf();
	}

	public void saveLatestHosNotification(HosNotification hosNotification) {
		// Upserts by id through the cached DAO; it does not look for an existing notification of
		// the same driver and type.
		getHosNotificationDao().createOrUpdate(hosNotification);
	}

	public HosNotification getLatestNotification(int driverId, int hosNotificationType) throws SQLException{
		// Returns the first row for the driver and type with no ordering applied, or null when
		// none match; with the object cache on, a later read may return the same instance.
		HosNotification notification = null;
		QueryBuilder<HosNotification, Integer> builder = getHosNotificationDao().queryBuilder();
		Where<HosNotification, Integer> where = builder.where();
		where.eq("driverId",driverId);
		where.and().eq("notificationType", hosNotificationType);
		ArrayList<HosNotification> results = (ArrayList<HosNotification>) getHosNotificationDao().query(builder.prepare());
		if(results.size() > 0){
			notification = results.get(0);
		}
		return notification;
	}

	public void deleteAllNotificationsForDriver(int driverId) throws SQLException {
		// Removes notifications of every type for the driver; deleteNotificationForDriver below
		// removes a single type.
		DeleteBuilder<HosNotification , Integer> builder = getHosNotificationDao().deleteBuilder();
		builder.where().eq("driverId",driverId);
		getHosNotificationDao().delete(builder.prepare());
	}

	public void deleteNotificationForDriver(int notificationType, int driverId) throws SQLException {
		DeleteBuilder<HosNotification , Integer> builder = getHosNotificationDao().deleteBuilder();
		Where<HosNotification, Integer> where = builder.where();
		where.eq("driverId", driverId);
		where.and().eq("notificationType", notificationType);
		getHosNotificationDao().delete(builder.prepare());
	}
}
