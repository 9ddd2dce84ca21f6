/*
 * Carries an assignment insert request and converts it to and from version 0 of its byte layout.
 * After the header come the token, deviceInfo, accountId, driverId, boxImei, boxType, an optional
 * vehicleId and the assignment date. The decoding constructor reads these fields in that order.
 * getSizeOfBuffer and addMeToBuffer must list the same fields in the same order, or the encoded
 * bytes would be misread by the other side.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialAssignmentInsertRequest;
import com.briratro.redbull.serial.SerialUtils;

import org.joda.time.DateTime;

public class AssignmentInsertRequestPacket extends ApplicationPacket {
	
	public SerialAssignmentInsertRequest getAssignmentInsertRequest() {
		return this.assignmentInsertRequest;
	}
	private SerialAssignmentInsertRequest assignmentInsertRequest;
	
	// Constructor for Encoding (Serialization) //
	public AssignmentInsertRequestPacket(SerialAssignmentInsertRequest createdRequest) {
		super(ApplicationPacketType.AssignmentInsertRequest);
		dataTypeVersion = 0;
		// The request is stored by reference. It must be non-null before toByteArray, because
		// sizing calls its getters.
		this.assignmentInsertRequest = createdRequest;
	}

	// Constructor for Decoding (Deserialization) //
	public AssignmentInsertRequestPacket(byte[] bytesToDeserialize, int startOffset) {
		super(bytesToDeserialize, startOffset);
		
		// Only version 0 has a known layout. Once the header is parsed, offset is startOffset + 7
		// here.
		if(dataTypeVersion == 0) {
			
			// Each string is a 2-byte length followed by that many bytes. With startOffset 0 and a
			// 2-byte token, the token occupies offsets 9–10 and the deviceInfo length starts at
			// 11.
			short tokenSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			
			String token = SerialUtils.toString(buffer, offset, tokenSize);
			offset += tokenSize;
			
			short deviceInfoSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			
			String deviceInfo = SerialUtils.toString(buffer, offset, deviceInfoSize);
			offset += deviceInfoSize;
			
			int accountId = SerialUtils.toInt(buffer, offset);
			offset += 4;
			
			int driverId = SerialUtils.toInt(buffer, offset);
			offset += 4;
			
			long boxImei = SerialUtils.toLong(buffer, offset);
			offset += 8;
			
			byte boxType = SerialUtils.toByte(buffer, offset);
			offset++;
			
			// The flag byte decides whether 4 vehicleId bytes follow. When it is false they are
			// absent, so the date starts 4 bytes earlier and vehicleId stays null.
			boolean vehicleIdExists = SerialUtils.toBoolean(buffer, offset);
			offset++;
			
			Integer vehicleId = null;
			if(vehicleIdExists) {

				vehicleId = SerialUtils.toInt(buffer, offset);
				offset += 4;
			}
			
			// The date is read as a 4-byte field, which is the last one in the body.
			DateTime assginmentDateUtc = SerialUtils.toTimeType(buffer, offset);
			offset += 4;
			
			assignmentInsertRequest = new SerialAssignmentInsertRequest();
			assignmentInsertRequest.setToken(token);
			assignmentInsertRequest.setDeviceInfo(deviceInfo);
			assignmentInsertRequest.setAccountId(accountId);
			assignmentInsertRequest.setDriverId(driverId);
			assignmentInsertRequest.setBoxImei(boxImei);
			assignmentInsertRequest.setBoxType(boxType);
			assignmentInsertRequest.setVehicleId(vehicleId);
			assignmentInsertRequest.setAssignmentDateUtc(assginmentDateUtc);
		} else {

			new IllegalArgumentException("Unknown Assignment Insert Request Version: " + dataTypeVersion);
		}
	}
		
	@Override
	public int getSizeOfBuffer() {

		int bufferSize = super.getSizeOfBuffer();
		
		// Starts from the 7 header bytes and adds the encoded size of each field. The total must
		// equal what addMeToBuffer writes, because toByteArray allocates the buffer at exactly
		// this size.
		bufferSize += SerialUtils.getCharStringSize(assignmentInsertRequest.getToken());
		bufferSize += SerialUtils.getCharStringSize(assignmentInsertRequest.getDeviceInfo());

		bufferSize += SerialUtils.getSize(assignmentInsertRequest.getAccountId());
		bufferSize += SerialUtils.getSize(assignmentInsertRequest.getDriverId());
		bufferSize += SerialUtils.getSize(assignmentInsertRequest.getBoxImei());
		bufferSize += SerialUtils.getSize(assignmentInsertRequest.getBoxType());
		// vehicleId may be null, so it is sized with the nullable helper, matching the optional
		// read in the decoder.
		bufferSize += SerialUtils.getNullableSize(assignmentInsertRequest.getVehicleId());
		bufferSize += SerialUtils.getTimeTypeSize(assignmentInsertRequest.getAssignmentDateUtc());
		
		return bufferSize;
	}

	@Override
	public void addMeToBuffer() {

		// Writes the header and leaves offset at 7. Each field is then copied in the decoder's
		// order, and offset advances by the length actually produced, not by a fixed count.
		super.addMeToBuffer();

		byte[] tokenByteArray = SerialUtils.getCharStringBytes(assignmentInsertRequest.getToken());
		byte[] deviceInfoByteArray = SerialUtils.getCharStringBytes(assignmentInsertRequest.getDeviceInfo());
		
		byte[] accountIdByteArray = SerialUtils.getBytes(assignmentInsertRequest.getAccountId());
		byte[] driverIdByteArray = SerialUtils.getBytes(assignmentInsertRequest.getDriverId());
		byte[] boxIMEIByteArray = SerialUtils.getBytes(assignmentInsertRequest.getBoxImei());
		byte[] boxTypeByteArray = SerialUtils.getBytes(assignmentInsertRequest.getBoxType());
		byte[] vehicleIdByteArray = SerialUtils.getNullableBytes(assignmentInsertRequest.getVehicleId());
		byte[] assignmentDateUtcByteArray = SerialUtils.getTimeTypeBytes(assignmentInsertRequest.getAssignmentDateUtc());

		System.arraycopy(tokenByteArray, 0, buffer, offset, tokenByteArray.length);
		offset += tokenByteArray.length;
		
		System.arraycopy(deviceInfoByteArray, 0, buffer, offset, deviceInfoByteArray.length);
		offset += deviceInfoByteArray.length;
		
		System.arraycopy(accountIdByteArray, 0, buffer, offset, accountIdByteArray.length);
		offset += accountIdByteArray.length;
		
		System.arraycopy(driverIdByteArray, 0, buffer, offset, driverIdByteArray.length);
		offset += driverIdByteArray.length;
		
		System.arraycopy(boxIMEIByteArray, 0, buffer, offset, boxIMEIByteArray.length);
		offset += boxIMEIByteArray.length;
		
		System.arraycopy(boxTypeByteArray, 0, buffer, offset, boxTypeByteArray.length);
		offset += boxTypeByteArray.length;

		System.arraycopy(vehicleIdByteArray, 0, buffer, offset, vehicleIdByteArray.length);
		offset += vehicleIdByteArray.length;
		
		System.arraycopy(assignmentDateUtcByteArray, 0, buffer, offset, assignmentDateUtcByteArray.length);
		offset += assignmentDateUtcByteArray.length;
	}
}
