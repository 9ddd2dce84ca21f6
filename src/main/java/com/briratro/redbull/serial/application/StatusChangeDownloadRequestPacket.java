/*
 * Converts a status change download request between a SerialStatusChangeDownloadRequest and bytes,
 * sharing header handling with ApplicationPacket. The decoding constructor reads, in order, two
 * length-prefixed strings, two 4-byte ints, a 1-byte presence flag and an optional 8-byte value.
 * getSizeOfBuffer and addMeToBuffer must produce that same layout.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialStatusChangeDownloadRequest;
import com.briratro.redbull.serial.SerialUtils;

public class StatusChangeDownloadRequestPacket extends ApplicationPacket {
	private SerialStatusChangeDownloadRequest hosStatusChangeDownloadRequest;
	
	public SerialStatusChangeDownloadRequest getHosStatusChangeDownloadRequest() {
		return hosStatusChangeDownloadRequest;
	}

	/**
	 * Outgoing path: marks packets built here with data type version 3.
	 */
	public StatusChangeDownloadRequestPacket(SerialStatusChangeDownloadRequest hosStatusChangeDownloadRequest) {
		super(ApplicationPacketType.StatusChangeDownloadRequest);
		dataTypeVersion = 3;
		this.hosStatusChangeDownloadRequest = hosStatusChangeDownloadRequest;
	}

	/**
	 * Unlike the login response, strings come before the integer fields here, so the order of the
	 * reads must not be changed.
	 */
	public StatusChangeDownloadRequestPacket(byte[] byteArray, int start) {
		super(byteArray, start);
		
		// Each string is a 2-byte length, validated against the remaining buffer, then that many
		// bytes.
		short tokenSize = SerialUtils.toShort(buffer, offset);
		offset += 2;
		checkStringSize(tokenSize);
		String token = SerialUtils.toString(buffer, offset, tokenSize);
		offset += tokenSize;
		short deviceInfoSize = SerialUtils.toShort(buffer, offset);
		offset += 2;
		checkStringSize(deviceInfoSize);
		String deviceInfo = SerialUtils.toString(buffer, offset, deviceInfoSize);
		offset += deviceInfoSize;

		int accountId = SerialUtils.toInt(buffer, offset);
		offset += 4;
		int driverId = SerialUtils.toInt(buffer, offset);
		offset += 4;		
		
		// A false flag leaves lastUpdateTimeTicks null and consumes no further bytes, so this
		// field takes 1 byte when absent and 9 bytes when present.
		boolean hasLastUpdateTimeTicks = SerialUtils.toBoolean(buffer, offset);
		offset += 1;
		
		Long lastUpdateTimeTicks = null;
		if (hasLastUpdateTimeTicks) {
			lastUpdateTimeTicks = SerialUtils.toLong(buffer, offset);
			offset += 8;
		}
		
		hosStatusChangeDownloadRequest = new SerialStatusChangeDownloadRequest();
		hosStatusChangeDownloadRequest.setToken(token);
		hosStatusChangeDownloadRequest.setDeviceInfo(deviceInfo);
		hosStatusChangeDownloadRequest.setAccountId(accountId);
		hosStatusChangeDownloadRequest.setDriverId(driverId);
		hosStatusChangeDownloadRequest.setLastUpdateTimeTicks(lastUpdateTimeTicks);
	}

	/**
	 * Same bounds rule as the login response: with length 30 and offset 28, a size of 3 throws
	 * because only 2 bytes remain.
	 */
	private void checkStringSize(short size) {
		if (size < 0 || offset < 0 || size > buffer.length - offset) {
			throw new IndexOutOfBoundsException("String size " + size + " at offset " + offset
					+ " exceeds buffer length " + buffer.length);
		}
	}
	
	@Override
	public int getSizeOfBuffer() {
		// header + token + device info + account id + driver id + presence flag of last update time ticks +  
		// last update time ticks (if it's present)
		return super.getSizeOfBuffer() + 
				SerialUtils.getCharStringSize(hosStatusChangeDownloadRequest.getToken()) + 
				SerialUtils.getCharStringSize(hosStatusChangeDownloadRequest.getDeviceInfo()) +
				SerialUtils.getSize(hosStatusChangeDownloadRequest.getAccountId()) +
				SerialUtils.getSize(hosStatusChangeDownloadRequest.getDriverId()) +
				SerialUtils.getNullableSize(hosStatusChangeDownloadRequest.getLastUpdateTimeTicks()); 
	}
	
	/**
	 * getNullableBytes must emit the presence flag plus the 8-byte value only when one is set,
	 * matching what the decoder consumes.
	 */
	@Override
	public void addMeToBuffer() {
		super.addMeToBuffer();
		byte[] abToken = SerialUtils.getCharStringBytes(hosStatusChangeDownloadRequest.getToken());
		byte[] abDeviceInfo = SerialUtils.getCharStringBytes(hosStatusChangeDownloadRequest.getDeviceInfo());
		byte[] abAccountId = SerialUtils.getBytes(hosStatusChangeDownloadRequest.getAccountId());
		byte[] abDriverId = SerialUtils.getBytes(hosStatusChangeDownloadRequest.getDriverId());
		byte[] abLastUpdateTimeTicks = SerialUtils.getNullableBytes(hosStatusChangeDownloadRequest.getLastUpdateTimeTicks());

		System.arraycopy(abToken,0,buffer,offset,abToken.length);
		offset += abToken.length;
		System.arraycopy(abDeviceInfo,0,buffer,offset,abDeviceInfo.length);
		offset += abDeviceInfo.length;
		System.arraycopy(abAccountId,0,buffer,offset,abAccountId.length);
		offset += abAccountId.length;
		System.arraycopy(abDriverId,0,buffer,offset,abDriverId.length);
		offset += abDriverId.length;
		System.arraycopy(abLastUpdateTimeTicks,0,buffer,offset,abLastUpdateTimeTicks.length);
		offset += abLastUpdateTimeTicks.length;

	}
	
}
