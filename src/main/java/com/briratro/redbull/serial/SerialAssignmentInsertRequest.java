/*
 * Request object carrying an assignment's account, driver, box, vehicle and date values plus an
 * authentication token and device info; it is either built empty and filled through the setters,
 * or copied field by field from an Assignment.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.model.Assignment;

import org.joda.time.DateTime;

public class SerialAssignmentInsertRequest {
	
	private String token;
	private String deviceInfo;
	private int accountId;
	private int driverId;
	private long boxImei;
	private byte boxType;
	/**
	 * Boxed, so unlike the other numeric fields it can hold null, as it does after the no-argument
	 * constructor.
	 */
	private Integer vehicleId;
	private DateTime assignmentDateUtc;
	
	/**
	 * Leaves every field at its Java default: null for token, device info, vehicle ID and date,
	 * zero for the primitive fields.
	 */
	public SerialAssignmentInsertRequest()
	{
		
	}
	
	/**
	 * Reads each value from the assignment once; later setter calls on this request reassign its
	 * own fields and leave the assignment untouched.
	 */
	public SerialAssignmentInsertRequest(Assignment assignment, String authenticationToken, String deviceInfo)
	{
		this.token = authenticationToken;
		this.deviceInfo = deviceInfo;
		this.accountId = assignment.getAccountId();
		this.driverId = assignment.getDriverId();
		this.boxImei = assignment.getBoxImei();
		this.boxType = assignment.getBoxType();
		this.vehicleId = assignment.getVehicleId();
		this.assignmentDateUtc = assignment.getAssignmentDateUtc();
	}
	 
	public String getToken() {
		return token;
	}

	
	public void setToken(String token) {
		this.token = token;
	}

	
	public String getDeviceInfo() {
		return deviceInfo;
	}

	
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	
	public int getAccountId() {
		return accountId;
	}

	
	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	
	public int getDriverId() {
		return driverId;
	}

	
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	
	public long getBoxImei() {
		return boxImei;
	}

	
	public void setBoxImei(long boxImei) {
		this.boxImei = boxImei;
	}

	
	public byte getBoxType() {
		return boxType;
	}

	
	public void setBoxType(byte boxType) {
		this.boxType = boxType;
	}

	
	public Integer getVehicleId() {
		return vehicleId;
	}

	
	public void setVehicleId(Integer vehicleId) {
		this.vehicleId = vehicleId;
	}

	
	public DateTime getAssignmentDateUtc() {
		return assignmentDateUtc;
	}

	
	public void setAssignmentDateUtc(DateTime assignmentDateUtc) {
		this.assignmentDateUtc = assignmentDateUtc;
	}
}
