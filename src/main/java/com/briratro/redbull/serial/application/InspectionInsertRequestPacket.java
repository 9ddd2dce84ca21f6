/*
 * Carries a request to store one inspection, together with a token and a device description, over
 * the serial link. The sending constructor wraps a filled SerialInspectionInsertRequest;
 * getSizeOfBuffer then gives the exact byte count and addMeToBuffer appends the body after the
 * ApplicationPacket header. The receiving constructor lets the superclass parse the header, then
 * reads the body field by field through the shared buffer and offset. Writer, size sum and reader
 * follow one untagged field order, and only dataTypeVersion 0 is parsed.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialInspectionInsertRequest;
import com.briratro.redbull.serial.SerialUtils;

import org.joda.time.DateTime;

public class InspectionInsertRequestPacket extends ApplicationPacket
{
	/**
	 * Holds the caller's request on the sending side, or the object rebuilt from bytes on the
	 * receiving side. The size and write methods read it without a null check.
	 */
	private SerialInspectionInsertRequest inspectionInsertRequest;
	
	public SerialInspectionInsertRequest getInspectionInsertRequest()
	{
		return inspectionInsertRequest;
	}
	
	/**
	 * Validates a string length taken from the wire: it must be non-negative and fit in the bytes
	 * remaining after offset, which already points past the 2-byte length. With a buffer length of
	 * 60 and offset 55, a length of 5 passes and a length of 6 throws IllegalArgumentException.
	 */
	private short checkedSize(short size)
	{
		if(size < 0 || size > buffer.length - offset)
		{
			throw new IllegalArgumentException("Invalid field size: " + size);
		}
		return size;
	}
	
	//Sending constructor
	public InspectionInsertRequestPacket(SerialInspectionInsertRequest inspectionInsertRequest)
	{		
		super(ApplicationPacketType.InspectionInsertRequest);
		// Stamps the only version the receiving constructor parses.
		this.dataTypeVersion = 0;
		this.inspectionInsertRequest = inspectionInsertRequest;
	}
	
	//Receiving constructor
	public InspectionInsertRequestPacket(byte[] byteArray, int start)
	{
		// Header parsing in the superclass sets buffer, offset and dataTypeVersion, and reading
		// resumes at offset.
		super(byteArray, start);
		if(this.dataTypeVersion == 0)
		{
			// Token and device info lead the body, each as a short length followed by the string
			// bytes. The inspection fields follow in the same order as a download record, but
			// without a primary key.
			short tokenSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String token = SerialUtils.toString(buffer, offset, checkedSize(tokenSize));
			offset = offset + tokenSize;
			short deviceInfoSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String deviceInfo = SerialUtils.toString(buffer, offset, checkedSize(deviceInfoSize));
			offset = offset + deviceInfoSize;
			int accountId = SerialUtils.toInt(buffer, offset);
			offset = offset + Integer.BYTES;
			int driverId = SerialUtils.toInt(buffer, offset);
			offset = offset + Integer.BYTES;
			short firstNameSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String firstName = SerialUtils.toString(buffer, offset, checkedSize(firstNameSize));
			offset = offset + firstNameSize;
			short lastNameSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String lastName = SerialUtils.toString(buffer, offset, checkedSize(lastNameSize));
			offset = offset + lastNameSize;
			long boxImei = SerialUtils.toLong(buffer, offset);
			offset = offset + Long.BYTES;
			byte boxType = SerialUtils.toByte(buffer, offset);
			offset = offset + Byte.BYTES;
			// The vehicle id is optional: a presence byte, then a 4-byte int only when the flag is
			// set. When it is absent, the record is 4 bytes shorter and vehicleId stays null.
			boolean hasVehicleId = SerialUtils.toBoolean(buffer, offset);
			offset = offset + Byte.BYTES;
			Integer vehicleId = null;
			if(hasVehicleId)
			{
				vehicleId = SerialUtils.toInt(buffer, offset);
				offset = offset + Integer.BYTES;
			}
			short truckSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String truck = SerialUtils.toString(buffer, offset, checkedSize(truckSize));
			offset = offset + truckSize;
			short trailerSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String trailer = SerialUtils.toString(buffer, offset, checkedSize(trailerSize));
			offset = offset + trailerSize;
			DateTime inspectionDateUtc = SerialUtils.toTimeType(buffer, offset);
			// The time value is consumed as 4 bytes, so any change to the time encoding has to
			// keep this step in line with getTimeTypeBytes and getTimeTypeSize.
			offset = offset + 4;
			boolean isDefect = SerialUtils.toBoolean(buffer, offset);
			offset = offset + Byte.BYTES;
			short noteSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String notes = SerialUtils.toString(buffer, offset, checkedSize(noteSize));
			offset = offset + noteSize;
			// The request object is built only after every field has been read, so a read that
			// throws leaves the field unset.
			inspectionInsertRequest = new SerialInspectionInsertRequest();
			inspectionInsertRequest.setToken(token);
			inspectionInsertRequest.setDeviceInfo(deviceInfo);
			inspectionInsertRequest.setAccountId(accountId);
			inspectionInsertRequest.setDriverId(driverId);
			inspectionInsertRequest.setDriverFirstname(firstName);
			inspectionInsertRequest.setDriverLastname(lastName);
			inspectionInsertRequest.setBoxImei(boxImei);
			inspectionInsertRequest.setBoxType(boxType);
			inspectionInsertRequest.setVehicleId(vehicleId);
			inspectionInsertRequest.setTruck(truck);
			inspectionInsertRequest.setTrailer(trailer);
			inspectionInsertRequest.setInspectionDateUtc(inspectionDateUtc);
			inspectionInsertRequest.setDefect(isDefect);
			inspectionInsertRequest.setNotes(notes);
		}
		else
		{
			// Unknown versions fail fast instead of being read with the version 0 layout.
			throw new IllegalArgumentException("Unknown Inspection Insert Request Version: " + this.dataTypeVersion);
		}
	}

	@Override
	public int getSizeOfBuffer() 
	{
		// Each term matches one write in addMeToBuffer, in the same order, so the total equals the
		// header plus the bytes written after it.
		int size = super.getSizeOfBuffer();
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getToken());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getDeviceInfo());
		size = size + SerialUtils.getSize(inspectionInsertRequest.getAccountId());
		size = size + SerialUtils.getSize(inspectionInsertRequest.getDriverId());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getDriverFirstname());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getDriverLastname());
		size = size + SerialUtils.getSize(inspectionInsertRequest.getBoxImei());
		size = size + SerialUtils.getSize(inspectionInsertRequest.getBoxType());
		// Nullable sizing covers the presence flag and, when a value is present, the int.
		size = size + SerialUtils.getNullableSize(inspectionInsertRequest.getVehicleId());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getTruck());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getTrailer());
		size = size + SerialUtils.getTimeTypeSize(inspectionInsertRequest.getInspectionDateUtc());
		size = size + SerialUtils.getSize(inspectionInsertRequest.isDefect());
		size = size + SerialUtils.getCharStringSize(inspectionInsertRequest.getNotes());
		return size;
	}
	
	@Override
	public void addMeToBuffer() 
	{
		// The superclass writes the header and leaves offset after it. Each copy below advances
		// offset by the array length, keeping the cursor on the next free byte.
		super.addMeToBuffer();
		// Field arrays are prepared first, then copied in exactly the order the receiving
		// constructor reads them.
		byte[] abToken = SerialUtils.getCharStringBytes(inspectionInsertRequest.getToken());
		byte[] abDeviceInfo = SerialUtils.getCharStringBytes(inspectionInsertRequest.getDeviceInfo());
		byte[] abAccountId = SerialUtils.getBytes(inspectionInsertRequest.getAccountId());
		byte[] abDriverId = SerialUtils.getBytes(inspectionInsertRequest.getDriverId());
		byte[] abFirstName = SerialUtils.getCharStringBytes(inspectionInsertRequest.getDriverFirstname());
		byte[] abLastName = SerialUtils.getCharStringBytes(inspectionInsertRequest.getDriverLastname());
		byte[] abBoxIMEI = SerialUtils.getBytes(inspectionInsertRequest.getBoxImei());
		byte[] abBoxType = SerialUtils.getBytes(inspectionInsertRequest.getBoxType());
		byte[] abVehicleId = SerialUtils.getNullableBytes(inspectionInsertRequest.getVehicleId());
		byte[] abTruck = SerialUtils.getCharStringBytes(inspectionInsertRequest.getTruck());
		byte[] abTrailer = SerialUtils.getCharStringBytes(inspectionInsertRequest.getTrailer());
		byte[] abInspectionDateUtc = SerialUtils.getTimeTypeBytes(inspectionInsertRequest.getInspectionDateUtc());
		byte[] abIsDefect = SerialUtils.getBytes(inspectionInsertRequest.isDefect());
		byte[] abNote = SerialUtils.getCharStringBytes(inspectionInsertRequest.getNotes());
		System.arraycopy(abToken, 0, buffer, offset, abToken.length);
		offset = offset + abToken.length;
		System.arraycopy(abDeviceInfo, 0, buffer, offset, abDeviceInfo.length);
		offset = offset + abDeviceInfo.length;
		System.arraycopy(abAccountId, 0, buffer, offset, abAccountId.length);
		offset = offset + abAccountId.length;
		System.arraycopy(abDriverId, 0, buffer, offset, abDriverId.length);
		offset = offset + abDriverId.length;
		System.arraycopy(abFirstName, 0, buffer, offset, abFirstName.length);
		offset = offset + abFirstName.length;
		System.arraycopy(abLastName, 0, buffer, offset, abLastName.length);
		offset = offset + abLastName.length;
		System.arraycopy(abBoxIMEI, 0, buffer, offset, abBoxIMEI.length);
		offset = offset + abBoxIMEI.length;
		System.arraycopy(abBoxType, 0, buffer, offset, abBoxType.length);
		offset = offset + abBoxType.length;
		System.arraycopy(abVehicleId, 0, buffer, offset, abVehicleId.length);
		offset = offset + abVehicleId.length;
		System.arraycopy(abTruck, 0, buffer, offset, abTruck.length);
		offset = offset + abTruck.length;
		System.arraycopy(abTrailer, 0, buffer, offset, abTrailer.length);
		offset = offset + abTrailer.length;
		System.arraycopy(abInspectionDateUtc, 0, buffer, offset, abInspectionDateUtc.length);
		offset = offset + abInspectionDateUtc.length;
		System.arraycopy(abIsDefect, 0, buffer, offset, abIsDefect.length);
		offset = offset + abIsDefect.length;
		System.arraycopy(abNote, 0, buffer, offset, abNote.length);
		offset = offset + abNote.length;
	}
	
}
