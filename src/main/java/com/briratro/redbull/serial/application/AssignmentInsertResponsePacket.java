/*
 * Carries the reply to an assignment insert: a 2-byte status code followed by one byte each for
 * upgradeRequired and active. Version 0 is the only layout accepted, and any other version makes
 * decoding throw. Encoding sizes the body from those three fields and writes them after the header
 * in the order the decoder reads them.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialAssignmentInsertResponse;
import com.briratro.redbull.serial.SerialUtils;

public class AssignmentInsertResponsePacket extends ApplicationPacket {

	public SerialAssignmentInsertResponse getAssignmentInsertResponse() {
		return this.assignmentInsertResponse;
	}
	
	private SerialAssignmentInsertResponse assignmentInsertResponse;
	
	// Constructor for Encoding (Serialization) //
	public AssignmentInsertResponsePacket(SerialAssignmentInsertResponse createdResponse) {
		super(ApplicationPacketType.AssignmentInsertResponse);
		dataTypeVersion = 0;
		// Stored by reference; it must be non-null before toByteArray, because sizing calls its
		// getters.
		assignmentInsertResponse = createdResponse;
	}

	// Constructor for Decoding (Deserialization) //
	public AssignmentInsertResponsePacket(byte[] bytesToDeserialize, int startOffset) {
		super(bytesToDeserialize, startOffset);
		
		if(dataTypeVersion == 0) {
			
			// With startOffset 0 the body fills offsets 7–10, so a complete version-0 response is
			// 11 bytes; the length check in decode covers only the first 7.
			short statusCode = SerialUtils.toShort(buffer, offset);
			offset += 2;
			
			boolean upgradeRequired = SerialUtils.toBoolean(buffer, offset);
			offset++;
			
			boolean active = SerialUtils.toBoolean(buffer, offset);
			offset++;
			
			assignmentInsertResponse = new SerialAssignmentInsertResponse();
			assignmentInsertResponse.setStatusCode(statusCode);
			assignmentInsertResponse.setUpgradeRequired(upgradeRequired);
			assignmentInsertResponse.setActive(active);
		}
		else {

			throw new IllegalArgumentException("Unknown Assignment Insert Response Version: " + dataTypeVersion);
		}
	}
		
	@Override
	public int getSizeOfBuffer() {

		// The 7 header bytes plus the three fields. This must agree with the decoder's 4 body
		// bytes and with what addMeToBuffer writes.
		int bufferSize = super.getSizeOfBuffer();
		
		bufferSize += SerialUtils.getSize(assignmentInsertResponse.getStatusCode());
		bufferSize += SerialUtils.getSize(assignmentInsertResponse.isUpgradeRequired());
		bufferSize += SerialUtils.getSize(assignmentInsertResponse.isActive());
		
		return bufferSize;
	}

	@Override
	public void addMeToBuffer() {

		super.addMeToBuffer();

		byte[] statusCodeByteArray = SerialUtils.getBytes(assignmentInsertResponse.getStatusCode());
		byte[] upgradeRequiredByteArray = SerialUtils.getBytes(assignmentInsertResponse.isUpgradeRequired());
		byte[] activeByteArray = SerialUtils.getBytes(assignmentInsertResponse.isActive());

		System.arraycopy(statusCodeByteArray, 0, buffer, offset, statusCodeByteArray.length);
		offset += statusCodeByteArray.length;
		
		System.arraycopy(upgradeRequiredByteArray, 0, buffer, offset, upgradeRequiredByteArray.length);
		offset += upgradeRequiredByteArray.length;
		
		System.arraycopy(activeByteArray, 0, buffer, offset, activeByteArray.length);
		offset += activeByteArray.length;
	}
}
