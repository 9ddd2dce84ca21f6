/*
 * Carries an inspection download result over the serial link: a status code, a last-update tick
 * count and a list of inspection records. The sending constructor wraps an existing response, and
 * getSizeOfBuffer and addMeToBuffer then append the body after the header that ApplicationPacket
 * handles. The receiving constructor lets ApplicationPacket parse the header from a byte array,
 * then walks the body using the shared buffer and offset cursor. Both directions use one untagged
 * field order, so the writer, the size sum and the reader must list fields identically. Only
 * dataTypeVersion 0 is understood.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.serial.SerialInspectionDownloadResponse;
import com.briratro.redbull.serial.SerialUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class InspectionDownloadResponsePacket extends ApplicationPacket
{

/**
 * Set directly by the sending constructor, or built field by field by the receiving constructor.
 * getSizeOfBuffer and addMeToBuffer dereference it without a null check.
 */
private SerialInspectionDownloadResponse inspectionDownloadResponse;

public SerialInspectionDownloadResponse getInspectionDownloadResponse()
{
	return inspectionDownloadResponse;
}

/**
 * Guards each string length read from the wire before it is used, rejecting a negative length or
 * one larger than the bytes left after offset. It runs after offset has moved past the 2-byte
 * length prefix, so with a 100-byte buffer and offset 90, a size of 12 throws and a size of 10 is
 * accepted.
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
public InspectionDownloadResponsePacket(SerialInspectionDownloadResponse inspectionDownloadResponse)
{
	// Version 0 is the only layout the receiving constructor accepts, so a packet built here
	// round-trips only while this stays 0.
	super(ApplicationPacketType.InspectionDownloadResponse);
	this.dataTypeVersion = 0;
	this.inspectionDownloadResponse = inspectionDownloadResponse;
}
//Receiving constructor
public InspectionDownloadResponsePacket(byte[] byteArray, int start)
{
	// The superclass is relied on to fill buffer, offset and dataTypeVersion from the header;
	// everything below reads the body starting at that offset.
	super(byteArray, start);
	if(this.dataTypeVersion == 0)
	{
		// The body starts with a 2-byte status, an 8-byte tick count and a 2-byte record count, 12
		// bytes in all before the first inspection.
		short httpStatusCode = SerialUtils.toShort(buffer, offset);
		offset = offset + Short.BYTES;
		long lastUpdateTimeTicks = SerialUtils.toLong(buffer, offset);
		offset = offset + Long.BYTES;
		short inspectionSize = SerialUtils.toShort(buffer, offset);
		offset = offset + Short.BYTES;
		inspectionDownloadResponse = new SerialInspectionDownloadResponse();
		inspectionDownloadResponse.setStatusCode(httpStatusCode);
		inspectionDownloadResponse.setLastUpdateTimeTicks(lastUpdateTimeTicks);
		// The list is always created, so a count of zero yields an empty list rather than null. A
		// negative count does the same, because the loop then never runs.
		inspectionDownloadResponse.setInspections(new ArrayList<Inspection>());
		for(int x=0; x < inspectionSize; x++)
		{
			// Each field is read and offset advanced by its width before the next one. A wrong
			// width shifts every later field, including those of the following records.
			long primaryKey = SerialUtils.toLong(buffer, offset);
			offset = offset + Long.BYTES;
			int accountId = SerialUtils.toInt(buffer, offset);
			offset = offset + Integer.BYTES;
			int driverId = SerialUtils.toInt(buffer, offset);
			offset = offset + Integer.BYTES;
			short firstNameSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			// Strings travel as a short length followed by that many bytes; checkedSize validates
			// the length before SerialUtils reads the characters.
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
			// The vehicle id is nullable: a one-byte presence flag, then 4 bytes only when the
			// flag is set. A record without a vehicle id uses 1 byte here and leaves vehicleId
			// null; a record with id 42 uses 5 bytes.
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
			String truckNumber = SerialUtils.toString(buffer, offset, checkedSize(truckSize));
			offset = offset + truckSize;
			short trailerSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String trailerNumber = SerialUtils.toString(buffer, offset, checkedSize(trailerSize));
			offset = offset + trailerSize;
			DateTime inspectionDateUtc = SerialUtils.toTimeType(buffer, offset);
			// The time value is taken to occupy 4 bytes on the wire, so getTimeTypeBytes on the
			// sending side has to produce the same width.
			offset = offset + 4;
			boolean isDefect = SerialUtils.toBoolean(buffer, offset);
			offset = offset + Byte.BYTES;
			short noteSize = SerialUtils.toShort(buffer, offset);
			offset = offset + Short.BYTES;
			String note = SerialUtils.toString(buffer, offset, checkedSize(noteSize));
			offset = offset + noteSize;
			Inspection inspection = new Inspection();
			inspection.setPrimaryKey(primaryKey);
			inspection.setAccountId(accountId);
			inspection.setDriverId(driverId);
			inspection.setDriverFirstname(firstName);
			inspection.setDriverLastname(lastName);
			inspection.setBoxIMEI(boxImei);
			inspection.setBoxType(boxType);
			inspection.setVehicleId(vehicleId);
			inspection.setTruck(truckNumber);
			inspection.setTrailer(trailerNumber);
			inspection.setInspectionDateUtc(inspectionDateUtc);
			inspection.setDefect(isDefect);
			inspection.setNotes(note);
			inspectionDownloadResponse.getInspections().add(inspection);
		}
	}
	else
	{
		// Any other header version is rejected outright instead of being read with the version 0
		// layout.
		throw new IllegalArgumentException("Unknown Inspection Download Response Version: " + this.dataTypeVersion);
	}
}

@Override
public int getSizeOfBuffer() 
{
	// Starts from the header size and adds each body field in the same order addMeToBuffer writes
	// them, so the buffer is exactly large enough.
	int size = super.getSizeOfBuffer();
	size = size + SerialUtils.getSize(inspectionDownloadResponse.getStatusCode());
	// The extra Short.BYTES covers the record count. The count is not a field of the response
	// object but is written by addMeToBuffer.
	size = size + SerialUtils.getSize(inspectionDownloadResponse.getLastUpdateTimeTicks()) + Short.BYTES;
	// A null list contributes no bytes, matching addMeToBuffer, which then writes a count of 0 and
	// no records.
	if(inspectionDownloadResponse.getInspections() != null)
	{
		for(Inspection inspection : inspectionDownloadResponse.getInspections())
		{
			size = size + SerialUtils.getSize(inspection.getPrimaryKey());
			size = size + SerialUtils.getSize(inspection.getAccountId());
			size = size + SerialUtils.getSize(inspection.getDriverId());
			size = size + SerialUtils.getCharStringSize(inspection.getDriverFirstname());
			size = size + SerialUtils.getCharStringSize(inspection.getDriverLastname());
			size = size + SerialUtils.getSize(inspection.getBoxIMEI());
			size = size + SerialUtils.getSize(inspection.getBoxType());
			// The nullable size helper counts the presence flag plus the optional int, the same
			// flag-then-value layout the receiver's hasVehicleId branch reads.
			size = size + SerialUtils.getNullableSize(inspection.getVehicleId());
			size = size + SerialUtils.getCharStringSize(inspection.getTruck());
			size = size + SerialUtils.getCharStringSize(inspection.getTrailer());
			size = size + SerialUtils.getTimeTypeSize(inspection.getInspectionDateUtc());
			size = size + SerialUtils.getSize(inspection.isDefect());
			size = size + SerialUtils.getCharStringSize(inspection.getNotes());
		}
	}
	return size;
}

@Override
public void addMeToBuffer() 
{
	// The superclass writes the header first and leaves offset just past it. Every copy below
	// advances offset by exactly the length copied.
	super.addMeToBuffer();
	byte[] abHttpStatusCode = SerialUtils.getBytes(inspectionDownloadResponse.getStatusCode());
	byte[] abLastUpdateTimeTicks = SerialUtils.getBytes(inspectionDownloadResponse.getLastUpdateTimeTicks());
	System.arraycopy(abHttpStatusCode, 0, buffer, offset, abHttpStatusCode.length);
	offset = offset + abHttpStatusCode.length;
	System.arraycopy(abLastUpdateTimeTicks, 0, buffer, offset, abLastUpdateTimeTicks.length);
	offset = offset + abLastUpdateTimeTicks.length;
	// A null list is sent as count 0, so the reader produces an empty list. The size is cast to
	// short to fill the 2-byte count field the reader expects.
	short count = (short)(inspectionDownloadResponse.getInspections() != null ? inspectionDownloadResponse.getInspections().size() : 0);
	byte[] abCount = SerialUtils.getBytes(count);
	System.arraycopy(abCount, 0, buffer, offset, abCount.length);
	offset = offset + abCount.length;
	if(inspectionDownloadResponse.getInspections() != null)
	{
		for(Inspection inspection : inspectionDownloadResponse.getInspections())
		{
			// All byte arrays for a record are built first, then copied in the reader's field
			// order.
			byte[] abPrimaryKey = SerialUtils.getBytes(inspection.getPrimaryKey());
			byte[] abAccountId = SerialUtils.getBytes(inspection.getAccountId());
			byte[] abDriverId = SerialUtils.getBytes(inspection.getDriverId());
			byte[] abDriverFirstname = SerialUtils.getCharStringBytes(inspection.getDriverFirstname());
			byte[] abDriverLastname = SerialUtils.getCharStringBytes(inspection.getDriverLastname());
			byte[] abBoxIMEI = SerialUtils.getBytes(inspection.getBoxIMEI());
			byte[] abBoxType = SerialUtils.getBytes(inspection.getBoxType());
			byte[] abVehicleId = SerialUtils.getNullableBytes(inspection.getVehicleId());
			byte[] abTruck = SerialUtils.getCharStringBytes(inspection.getTruck());
			byte[] abTrailer = SerialUtils.getCharStringBytes(inspection.getTrailer());
			byte[] abInspectionDateUtc = SerialUtils.getTimeTypeBytes(inspection.getInspectionDateUtc());
			byte[] abIsDefect = SerialUtils.getBytes(inspection.isDefect());
			byte[] abNotes = SerialUtils.getCharStringBytes(inspection.getNotes());
			System.arraycopy(abPrimaryKey, 0, buffer, offset, abPrimaryKey.length);
			offset = offset + abPrimaryKey.length;
			System.arraycopy(abAccountId, 0, buffer, offset, abAccountId.length);
			offset = offset + abAccountId.length;
			System.arraycopy(abDriverId, 0, buffer, offset, abDriverId.length);
			offset = offset + abDriverId.length;
			System.arraycopy(abDriverFirstname, 0, buffer, offset, abDriverFirstname.length);
			offset = offset + abDriverFirstname.length;
			System.arraycopy(abDriverLastname, 0, buffer, offset, abDriverLastname.length);
			offset = offset + abDriverLastname.length;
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
			System.arraycopy(abNotes, 0, buffer, offset, abNotes.length);
			offset = offset + abNotes.length;
		}
	}
}
}
