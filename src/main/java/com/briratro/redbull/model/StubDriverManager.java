/*
 * Test implementation of the driver manager that gives a fixed timezone for any driver and records
 * no violation status.
 */
package com.briratro.redbull.model;

import java.util.List;

public class StubDriverManager implements IDriverManager
{
	private List<StatusChange>	testStatusChanges;
	private StatusChange		testCurrentStatusChange;

	public void setTestStatusChanges(List<StatusChange> testStatusChanges)
	{
		this.testStatusChanges = testStatusChanges;
	}

	public void setTestCurrentStatusChange(StatusChange testCurrentStatusChange)
	{
		this.testCurrentStatusChange = testCurrentStatusChange;
	}

	/**
	 * Builds a new object on every call and ignores driverId. The stored driver id, timezone id,
	 * name and DST flag are always the same.
	 */
	public DriverTimezone getSelectedTimezone(int driverId)
	{
		DriverTimezone driverTimezone = new DriverTimezone();
		driverTimezone.setDriverId(1436913L);
		driverTimezone.setTimezoneId(36);
		driverTimezone.setTimezoneName("America/Los_Angeles");
		driverTimezone.setDst(true);

		return driverTimezone;
	}

	public void generateViolationStatus(int violationBitmask, int driverId)
	{
	}
}
