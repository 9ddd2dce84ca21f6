/*
 * Base for all application packets: it holds the 7-byte header fields and one byte buffer that
 * both encoding and decoding use. Decoding subclasses call the array constructor first, which
 * leaves offset 7 past the start so they can continue reading the body. Encoding subclasses set
 * the type and version. toByteArray then sizes the buffer through the overridable getSizeOfBuffer
 * and fills it through addMeToBuffer. Each override calls super first, so the header is written at
 * offsets 0–6 and the body follows it.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialUtils;

/**
* Class: ApplicationPacket
* 
* Deserialization Constructor unpacks the 7 header bytes;
* Implements getSizeOfBuffer to handle the customizable size of the header;
* Implements addMeToBuffer to allow header packing in a class's addMeToBuffer override
* 
* Header(7 bytes): ApplicationPacketType[1 byte] + DataTypeVersion[2 byte] + BodyBufferSize[4 bytes]
* 
*/
public class ApplicationPacket {

	/**
	 * Null until a packet is decoded or first serialized. Once it is set, toByteArray returns it
	 * unchanged, so edits made to the request object afterwards are not written.
	 */
	protected byte[] buffer;
	/**
	 * Read/write cursor shared with subclasses; each body parser and writer advances it field by
	 * field from the end of the header.
	 */
	protected int offset;
	protected ApplicationPacketType applicationPacketType;
	protected short dataTypeVersion;

	public short getDataTypeVersion() {
		return this.dataTypeVersion;
	}
	
	public ApplicationPacket(ApplicationPacketType applPacketType) {
		applicationPacketType = applPacketType;
	}
	
	public ApplicationPacket(byte[] bytesToDeserialize, int startingOffset) {
		
		buffer = bytesToDeserialize;
		offset = startingOffset;

		// A byte widened to int is sign-extended, so fromInt sees -128..127 here and returns null
		// for any unlisted value.
		int applicationPacketTypeInt = buffer[offset];
		applicationPacketType = ApplicationPacketType.fromInt(applicationPacketTypeInt);
		offset++;

		dataTypeVersion = SerialUtils.toShort(buffer, offset);
		offset += 2;

		// BodyBufferSize is skipped
		offset += 4;
	}
	
	public ApplicationPacketType getApplicationPacketType() { 
		return applicationPacketType;
	}
	
	public void setApplicationPacketType(ApplicationPacketType applPacketType) { 
		applicationPacketType = applPacketType;
	}
	
	public byte[] toByteArray() {
		
		byte[] byteArrayToReturn;
		
		if(buffer != null) {
			
			byteArrayToReturn = buffer;
		}
		else { 
			int bufferSize = getSizeOfBuffer();
			// A new Java array is zero-filled, so the 4 body-size bytes stay 0 unless a subclass
			// writes them.
			buffer = new byte[bufferSize];
			addMeToBuffer();
			byteArrayToReturn = buffer;
		}

		return byteArrayToReturn;
	}
	
	public int getSizeOfBuffer() {

		int bufferSize = 0;

		// ApplicationPacketType
		bufferSize += 1;

		// DataTypeVersion
		bufferSize += 2;
		
		// BodyBufferSize
		bufferSize += 4;
		
		return bufferSize;
	}
	
	public void addMeToBuffer() {
		
		// Reset so that packing always starts the header at index 0; subclasses rely on offset
		// being 7 when super returns. buffer must already be allocated, which toByteArray does
		// before calling this.
		offset = 0;
		
		// Set PacketType
		buffer[offset] = (byte)applicationPacketType.getValue();
		offset++;
		
		// Set DataTypeVersion
		byte[] dataTypeVersionByteArray = SerialUtils.getBytes(dataTypeVersion);
		System.arraycopy(dataTypeVersionByteArray, 0, buffer, offset, dataTypeVersionByteArray.length);
		offset += 2;

		// BodyBufferSize is left unset
		offset += 4;
		
	}
	
	public enum ApplicationPacketType {
		LoginRequest(21),
		LoginResponse(22),
		ConfigurationRequest(23),
		ConfigurationResponse(24),
		StatusChangeDownloadRequest(25),
		StatusChangeDownloadResponse(26),
		StatusChangeInsertRequest(27),
		StatusChangeInsertResponse(28),
		InspectionDownloadRequest(29),	
		InspectionDownloadResponse(30),
		InspectionInsertRequest(31),
		InspectionInsertResponse(32),
		AssignmentInsertRequest(33),
		AssignmentInsertResponse(34);
		
		private int value;
		
		private ApplicationPacketType(int val) {
			value = val;
		}
		
		public int getValue() { 
			return value;
		}
		
		/**
		 * Mirrors the values given to the constants and returns null rather than throwing for
		 * unknown input, so callers must check the result.
		 */
		public static ApplicationPacketType fromInt(int value) {
			
			ApplicationPacketType valueToReturn;
			
			switch(value) {
						
				case 21:
					valueToReturn = LoginRequest;
					break;							
				case 22:
					valueToReturn = LoginResponse;
					break;	
				case 23:
					valueToReturn = ConfigurationRequest;
					break;
				case 24:
					valueToReturn = ConfigurationResponse;
					break;
				case 25:
					valueToReturn = StatusChangeDownloadRequest;
					break;
				case 26:
					valueToReturn = StatusChangeDownloadResponse;
					break;
				case 27:
					valueToReturn = StatusChangeInsertRequest;
					break;
				case 28:
					valueToReturn = StatusChangeInsertResponse;
					break;
				case 29:
					valueToReturn = InspectionDownloadRequest;
					break;					
				case 30:
					valueToReturn = InspectionDownloadResponse;
					break;					
				case 31:
					valueToReturn = InspectionInsertRequest;
					break;					
				case 32:
					valueToReturn = InspectionInsertResponse;
					break;										
				case 33:
					valueToReturn = AssignmentInsertRequest;
					break;
				case 34:
					valueToReturn = AssignmentInsertResponse;
					break;
				default:
					valueToReturn = null;
					break;				
			}
			
			return valueToReturn;
		}
	}
}
