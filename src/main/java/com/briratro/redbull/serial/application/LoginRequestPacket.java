/*
 * Carries a login attempt: an authorization string, a device id, a device type byte and a device
 * info string. The sending constructor wraps a SerialLoginRequest and marks it as version 1;
 * getSizeOfBuffer and addMeToBuffer append the four fields after the ApplicationPacket header. The
 * receiving constructor lets the superclass parse the header and reads the same four fields back
 * in the same order.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialLoginRequest;
import com.briratro.redbull.serial.SerialUtils;

public class LoginRequestPacket extends ApplicationPacket
{
	private SerialLoginRequest loginRequest;
	
	public SerialLoginRequest getLoginRequest()
	{
		return loginRequest;
	}
	
	/**
	 * Rejects a string length that is negative or exceeds the bytes remaining after offset, so a
	 * corrupt length fails with IllegalArgumentException before the string is read.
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
	public LoginRequestPacket(SerialLoginRequest loginRequest)
	{
		super(ApplicationPacketType.LoginRequest);
		this.dataTypeVersion = 1;
		this.loginRequest = loginRequest;
	}
	
	//Receiving constructor
	public LoginRequestPacket(byte[] byteArray, int start)
	{
		// This constructor does not branch on dataTypeVersion; every header version is read with
		// this one layout of three length-prefixed strings around a single device type byte.
		super(byteArray, start);
		short authorizationSize = SerialUtils.toShort(buffer, offset);
		offset = offset + Short.BYTES;
		String authorization = SerialUtils.toString(buffer, offset, checkedSize(authorizationSize));
		offset = offset + authorizationSize;
		short deviceIDSize = SerialUtils.toShort(buffer, offset);
		offset = offset + Short.BYTES;
		String deviceId = SerialUtils.toString(buffer, offset, checkedSize(deviceIDSize));
		offset = offset + deviceIDSize;
		byte deviceType = SerialUtils.toByte(buffer, offset);
		offset = offset + Byte.BYTES;
		short deviceInfoSize = SerialUtils.toShort(buffer, offset);
		offset = offset + Short.BYTES;
		String deviceInfo = SerialUtils.toString(buffer, offset, checkedSize(deviceInfoSize));
		offset = offset + deviceInfoSize;
		loginRequest = new SerialLoginRequest();
		loginRequest.setAuthorization(authorization);
		loginRequest.setDeviceId(deviceId);
		loginRequest.setDeviceType(deviceType);
		loginRequest.setDeviceInfo(deviceInfo);
	}
	
	@Override
	public int getSizeOfBuffer() 
	{
		// Each term corresponds to one array copied by addMeToBuffer, so the sum is the header
		// plus the exact body length.
		return super.getSizeOfBuffer() + SerialUtils.getCharStringSize(loginRequest.getAuthorization()) + SerialUtils.getCharStringSize(loginRequest.getDeviceId()) + SerialUtils.getSize(loginRequest.getDeviceType()) + SerialUtils.getCharStringSize(loginRequest.getDeviceInfo());
	}
	
	@Override
	public void addMeToBuffer() 
	{
		// The write order here must match the receiving constructor: authorization, device id,
		// device type, device info.
		super.addMeToBuffer();
		byte[] abAuthorization = SerialUtils.getCharStringBytes(loginRequest.getAuthorization());
		byte[] abDeviceID = SerialUtils.getCharStringBytes(loginRequest.getDeviceId());
		byte[] abDeviceType = SerialUtils.getBytes(loginRequest.getDeviceType());
		byte[] abDeviceInfo = SerialUtils.getCharStringBytes(loginRequest.getDeviceInfo());
		System.arraycopy(abAuthorization, 0, buffer, offset, abAuthorization.length);
		offset = offset + abAuthorization.length;
		System.arraycopy(abDeviceID, 0, buffer, offset, abDeviceID.length);
		offset = offset + abDeviceID.length;
		System.arraycopy(abDeviceType, 0, buffer, offset, abDeviceType.length);
		offset = offset + abDeviceType.length;
		System.arraycopy(abDeviceInfo, 0, buffer, offset, abDeviceInfo.length);
		offset = offset + abDeviceInfo.length;
	}
}
