/*
 * Carries a configuration request as an application packet in both directions: a token, device
 * info, an account id and a driver id. One constructor wraps a ready request for sending and tags
 * it version 1. The other parses bytes, continuing at the inherited offset after the base header.
 * getSizeOfBuffer counts the body on top of the base size, and addMeToBuffer writes the body after
 * the base header in the order the parsing constructor reads it: two length-prefixed strings, then
 * two 4-byte ints.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialConfigurationRequest;
import com.briratro.redbull.serial.SerialUtils;

public class ConfigurationRequestPacket extends ApplicationPacket {
	private SerialConfigurationRequest configurationRequest;

	public SerialConfigurationRequest getConfigurationRequest() {
		return configurationRequest;
	}
	
    public ConfigurationRequestPacket(SerialConfigurationRequest configurationRequest) {
        super(ApplicationPacketType.ConfigurationRequest);
        dataTypeVersion = 1;
        
        this.configurationRequest = configurationRequest;
    }

    public ConfigurationRequestPacket(byte[] byteArray, int start) {
		super(byteArray, start);

		// Every non-negative version is parsed with the same field layout, so version 1 adds no
		// fields here.
		if (dataTypeVersion >= 0) {
			// Each string is a 2-byte length followed by that many bytes, and checkLength vets the
			// length before any string bytes are read.
			short tokenSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(tokenSize);
			String token = SerialUtils.toString(buffer, offset, tokenSize);
			offset += tokenSize;
			
			short deviceInfoSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(deviceInfoSize);
			String deviceInfo = SerialUtils.toString(buffer, offset, deviceInfoSize);
			offset += deviceInfoSize;
			
			// The two ints are read with no bounds check, unlike the strings above.
			int accountId = SerialUtils.toInt(buffer, offset);
			offset += 4;
			
			int driverId = SerialUtils.toInt(buffer, offset);
			offset += 4;

			configurationRequest = new SerialConfigurationRequest();
			configurationRequest.setToken(token);
			configurationRequest.setDeviceInfo(deviceInfo);
			configurationRequest.setAccountId(accountId);
			configurationRequest.setDriverId(driverId);
		} else {
			new IllegalArgumentException("Unknown Configuration Request Version: " + dataTypeVersion);
		}
	}

	/**
	 * Rejects a negative length, which a 2-byte length with its high bit set produces, and any
	 * length that runs past the buffer. For a 20-byte buffer at offset 10, a length of 12 ends at
	 * 22, which exceeds 20, so it throws.
	 */
	private void checkLength(int length) {
		if (length < 0 || offset + length > buffer.length) {
			throw new IllegalArgumentException("Invalid field length: " + length);
		}
	}
	

	@Override
    public int getSizeOfBuffer() {
        // Adds the two strings and two 4-byte ints to the base size, the same fields addMeToBuffer
        // writes.
        int size = super.getSizeOfBuffer();
        
        size += SerialUtils.getCharStringSize(configurationRequest.getToken());
        size += SerialUtils.getCharStringSize(configurationRequest.getDeviceInfo());
        
        size += SerialUtils.getSize(configurationRequest.getAccountId());
        size += SerialUtils.getSize(configurationRequest.getDriverId());
        
        return size;
    }
    
    @Override
    public void addMeToBuffer() {
        super.addMeToBuffer();

		byte[] abToken = SerialUtils.getCharStringBytes(configurationRequest.getToken());
		byte[] abDeviceInfo = SerialUtils.getCharStringBytes(configurationRequest.getDeviceInfo());
		
		byte[] abAccountId = SerialUtils.getBytes(configurationRequest.getAccountId());
		byte[] abDriverId = SerialUtils.getBytes(configurationRequest.getDriverId());

        // Field order here must match the parsing constructor, because the reader finds fields by
        // position only.
        System.arraycopy(abToken, 0, buffer, offset, abToken.length);
        offset += abToken.length;
        
        System.arraycopy(abDeviceInfo, 0, buffer, offset, abDeviceInfo.length);
        offset += abDeviceInfo.length;
        
        System.arraycopy(abAccountId, 0, buffer, offset, abAccountId.length);
        offset += abAccountId.length;

        System.arraycopy(abDriverId, 0, buffer, offset, abDriverId.length);
        offset += abDriverId.length;
    }

	}
