/*
 * Persists notification records through ORMLite in the latest_hos_notification table, at most one
 * row per driver and notification type. The primary key is built from driverId and
 * notificationType, so a second record with the same pair maps to the same row instead of adding
 * one. The full constructor sets that key itself, and the no-argument constructor is the one
 * ORMLite uses when it rebuilds rows.
 */
package com.briratro.redbull.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "latest_hos_notification")
public class HosNotification
{
	/**
	 * Column names that match the field names, for building queries against this table.
	 */
	public static final String	DRIVERID			= "driverId";
	public static final String	NOTIFICATIONTTYPE	= "notificationType";

	@DatabaseField(id = true)
	private String	id;

	@DatabaseField
	private int		driverId;

	@DatabaseField
	private long	checkpointTime;

	@DatabaseField
	private long	timeFired;

	@DatabaseField
	private int		notificationType;

	public HosNotification()
	{
	}

	public String toString()
	{
		return "HosNotification{" + "id='" + this.id + '\'' + ", driverId=" + this.driverId + ", checkpointTime=" + this.checkpointTime + ", timeFired=" + this.timeFired + ", notificationType="
				+ this.notificationType + '}';
	}

	public HosNotification(int driverId, long checkpointTime, long timeFired, int notificationType)
	{
		this.driverId = driverId;
		this.checkpointTime = checkpointTime;
		this.timeFired = timeFired;
		this.notificationType = notificationType;
		setId();
	}

	public String getId()
	{
		return this.id;
	}

	/**
	 * Builds the key from the current fields, so driverId 42 and type 3 give "42|3". setDriverId
	 * and setNotificationType do not call this, so call it again after changing either one.
	 */
	public void setId()
	{
		this.id = (this.driverId + "|" + this.notificationType);
	}

	public long getCheckpointTime()
	{
		return this.checkpointTime;
	}

	public void setCheckpointTime(long checkpointTime)
	{
		this.checkpointTime = checkpointTime;
	}

	public long getTimeFired()
	{
		return this.timeFired;
	}

	public void setTimeFired(long timeFired)
	{
		this.timeFired = timeFired;
	}

	public int getDriverId()
	{
		return this.driverId;
	}

	public void setDriverId(int driverId)
	{
		this.driverId = driverId;
	}

	public int getNotificationType()
	{
		return this.notificationType;
	}

	public void setNotificationType(int notificationType)
	{
		this.notificationType = notificationType;
	}
}
