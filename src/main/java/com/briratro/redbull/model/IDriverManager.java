/*
 * Looks up a driver's timezone and builds violation status from a bitmask.
 */
package com.briratro.redbull.model;

public interface IDriverManager
{
	public DriverTimezone getSelectedTimezone(int driverId);

	public void generateViolationStatus(int violationBitmask, int driverId);
}
