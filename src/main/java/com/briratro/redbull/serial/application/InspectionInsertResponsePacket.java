/*
 * Carries the answer to an inspection insert: a status code and two flags. The sending constructor
 * or the setter supplies the response object, and getSizeOfBuffer and addMeToBuffer append its
 * three fields after the ApplicationPacket header. The receiving constructor reads those fields
 * back and accepts only dataTypeVersion 0.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialInspectionInsertResponse;
import com.briratro.redbull.serial.SerialUtils;

public class InspectionInsertResponsePacket extends ApplicationPacket
{
	private SerialInspectionInsertResponse inspectionInsertResponse;
	
	public SerialInspectionInsertResponse getInspectionInsertResponse()
	{
		return inspectionInsertResponse;
	}
	
	/**
	 * Lets the response be replaced after construction; getSizeOfBuffer and addMeToBuffer use
	 * whatever object is set when they run.
	 */
	public void setInspectionInsertResponse(SerialInspectionInsertResponse inspectionInsertResponse)
	{
		this.inspectionInsertResponse = inspectionInsertResponse;
	}
	
	//Sending constructor
	public InspectionInsertResponsePacket(SerialInspectionInsertResponse inspectionInsertResponse)
	{
		super(ApplicationPacketType.InspectionInsertResponse);
		this.dataTypeVersion = 0;
		this.inspectionInsertResponse = inspectionInsertResponse;
	}
	
	//Receiving constructor
	public InspectionInsertResponsePacket(byte[] byteArray, int start)
	{
		super(byteArray, start);
		if(this.dataTypeVersion == 0)
		{
			// The body is 4 bytes as read: a 2-byte status, then one byte per flag,
			// upgradeRequired before active.
			short statusCode = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			boolean upgradeRequired = SerialUtils.toBoolean(buffer, offset);
			offset = offset + Byte.BYTES;
			boolean active = SerialUtils.toBoolean(buffer, offset);
			offset = offset + Byte.BYTES;
			inspectionInsertResponse = new SerialInspectionInsertResponse();
			inspectionInsertResponse.setStatusCode(statusCode);
			inspectionInsertResponse.setUpgradeRequired(upgradeRequired);
			inspectionInsertResponse.setActive(active);
		}
		else
		{
			throw new IllegalArgumentException("Unknown Inspection Insert Response Version: " + this.dataTypeVersion);
		}
	}

	@Override
	public int getSizeOfBuffer() 
	{
		// Header size plus the three fields, matching the three copies in addMeToBuffer.
		return super.getSizeOfBuffer() + SerialUtils.getSize(inspectionInsertResponse.getStatusCode()) + SerialUtils.getSize(inspectionInsertResponse.isUpgradeRequired()) + SerialUtils.getSize(inspectionInsertResponse.isActive());
	}
	
	@Override
	public void addMeToBuffer()
	{
		// The fields follow the header in the reader's order: status, upgradeRequired, active.
		super.addMeToBuffer();
		byte[] abStatusCode = SerialUtils.getBytes(inspectionInsertResponse.getStatusCode());
		byte[] abUpgradeRequired = SerialUtils.getBytes(inspectionInsertResponse.isUpgradeRequired());
		byte[] abActive = SerialUtils.getBytes(inspectionInsertResponse.isActive());
		System.arraycopy(abStatusCode, 0, buffer, offset, abStatusCode.length);
		offset = offset + abStatusCode.length;
		System.arraycopy(abUpgradeRequired, 0, buffer, offset, abUpgradeRequired.length);
		offset = offset + abUpgradeRequired.length;
		System.arraycopy(abActive, 0, buffer, offset, abActive.length);
		offset = offset + abActive.length;
	}
	
}
