/*
 * Converts a login response between a SerialLoginResponse and bytes in a shared buffer, using the
 * header handling of ApplicationPacket. One constructor wraps an existing response for sending;
 * the other decodes fields from an array starting at a given position. getSizeOfBuffer and
 * addMeToBuffer must agree with the decoder on field order and widths: status code, account id,
 * driver id, three length-prefixed strings, then a guid when dataTypeVersion is 1.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialLoginResponse;
import com.briratro.redbull.serial.SerialUtils;

public class LoginResponsePacket extends ApplicationPacket {
	
	private SerialLoginResponse loginResponse;
	/**
	 * @return the loginResponse
	 */
	public SerialLoginResponse getLoginResponse() {
		return loginResponse;
	}

	/**
	 * Outgoing path: sets dataTypeVersion to 1, so the guid is always counted and written for
	 * packets built here.
	 */
	public LoginResponsePacket(SerialLoginResponse loginResponse) {
		super(ApplicationPacketType.LoginResponse);
		dataTypeVersion = 1;
		this.loginResponse = loginResponse;
	}
	
	/**
	 * Incoming path: after super reads the header, offset points at the first body field and is
	 * advanced past each one in wire order.
	 */
	public LoginResponsePacket(byte[] byteArray, int start) {
		super(byteArray, start);
		
		// Fixed widths: status code 2 bytes, account id 4, driver id 4.
		short statusCode = SerialUtils.toShort(buffer, offset);
		offset += 2;
		int accountId = SerialUtils.toInt(buffer, offset);
		offset += 4;
		int driverId = SerialUtils.toInt(buffer, offset);
		offset += 4;
		// Each string is a 2-byte length followed by that many bytes, checked before it is
		// decoded.
		short driverFirstnameSize = SerialUtils.toShort(buffer, offset);
		offset += 2;
		checkStringSize(driverFirstnameSize);
		String driverFirstName = SerialUtils.toString(buffer, offset, driverFirstnameSize);
		offset += driverFirstnameSize;
		short driverLastnameSize = SerialUtils.toShort(buffer, offset);
		offset += 2;
		checkStringSize(driverLastnameSize);
		String driverLastname = SerialUtils.toString(buffer, offset, driverLastnameSize);
		offset += driverLastnameSize;
		short authTokenSize = SerialUtils.toShort(buffer, offset);
		offset += 2;
		checkStringSize(authTokenSize);
		String authToken = SerialUtils.toString(buffer, offset, authTokenSize);
		offset += authTokenSize;
		
		// The response is assembled only after every field has been read, so a size check that
		// throws leaves no partly filled object.
		loginResponse = new SerialLoginResponse();
		loginResponse.setStatusCode(statusCode);
		loginResponse.setAccountId(accountId);
		loginResponse.setDriverId(driverId);
		loginResponse.setDriverFirstname(driverFirstName);
		loginResponse.setDriverLastname(driverLastname);
		loginResponse.setAuthToken(authToken);
		// the guid is only carried by data type version 1
		if (dataTypeVersion == 1) {
			short guidSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkStringSize(guidSize);
			String guid = SerialUtils.toString(buffer, offset, guidSize);
			offset += guidSize;
			loginResponse.setGuid(guid);
		}
	}

	/**
	 * Rejects a negative length or one running past the buffer end; comparing against
	 * buffer.length - offset avoids overflow in offset + size. For example, with length 20 and
	 * offset 16, a size of 5 exceeds the 4 remaining bytes and throws.
	 */
	private void checkStringSize(short size) {
		if (size < 0 || offset < 0 || size > buffer.length - offset) {
			throw new IndexOutOfBoundsException("String size " + size + " at offset " + offset
					+ " exceeds buffer length " + buffer.length);
		}
	}

	/**
	 * Must count exactly the bytes addMeToBuffer writes, field for field, including the
	 * version-dependent guid.
	 */
	@Override
	public int getSizeOfBuffer() {
		int size = super.getSizeOfBuffer() + 
				SerialUtils.getSize(loginResponse.getStatusCode()) +   
				SerialUtils.getSize(loginResponse.getAccountId()) + 
				SerialUtils.getSize(loginResponse.getDriverId()) +
				SerialUtils.getCharStringSize(loginResponse.getDriverFirstname()) +
				SerialUtils.getCharStringSize(loginResponse.getDriverLastname()) +
				SerialUtils.getCharStringSize(loginResponse.getAuthToken());
		
		if (dataTypeVersion == 1) {
			size += SerialUtils.getCharStringSize(loginResponse.getGuid());
		}
		
		return size;
	}	
	
	/**
	 * Writes at the current offset after the header, in the same order the byte-array constructor
	 * reads.
	 */
	@Override
	public void addMeToBuffer() {
		super.addMeToBuffer();
		
		byte[] abStatusCode = SerialUtils.getBytes(loginResponse.getStatusCode());
		byte[] abAccountId = SerialUtils.getBytes(loginResponse.getAccountId());
		byte[] abDriverId = SerialUtils.getBytes(loginResponse.getDriverId()); 
		byte[] abDriverFirstname = SerialUtils.getCharStringBytes(loginResponse.getDriverFirstname()); 
		byte[] abDriverLastname = SerialUtils.getCharStringBytes(loginResponse.getDriverLastname());
		byte[] abAuthToken = SerialUtils.getCharStringBytes(loginResponse.getAuthToken());
		
		System.arraycopy(abStatusCode,0,buffer,offset,abStatusCode.length);
		offset += abStatusCode.length;
		System.arraycopy(abAccountId,0,buffer,offset,abAccountId.length);
		offset += abAccountId.length;
		System.arraycopy(abDriverId,0,buffer,offset,abDriverId.length);
		offset += abDriverId.length;
		System.arraycopy(abDriverFirstname,0,buffer,offset,abDriverFirstname.length);
		offset += abDriverFirstname.length;
		System.arraycopy(abDriverLastname,0,buffer,offset,abDriverLastname.length);
		offset += abDriverLastname.length;
		System.arraycopy(abAuthToken,0,buffer,offset,abAuthToken.length);
		offset += abAuthToken.length;
		
		// Mirrors the guid condition in the decoder and in getSizeOfBuffer; all three must change
		// together.
		if (dataTypeVersion == 1) {
			byte[] abGuid = SerialUtils.getCharStringBytes(loginResponse.getGuid());
			System.arraycopy(abGuid,0,buffer,offset,abGuid.length);
			offset += abGuid.length;
		}
	}
}
