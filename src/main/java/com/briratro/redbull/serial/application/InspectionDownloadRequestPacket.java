/*
 * Carries an inspection download request: a token, device info, a box IMEI, a box type and an
 * optional last-update tick value. A request built for sending is tagged version 0, and the
 * parsing constructor reads the fields only when the version is 0. The parsing constructor,
 * getSizeOfBuffer and addMeToBuffer share the inherited buffer and offset and follow one field
 * order after the base header.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialInspectionDownloadRequest;
import com.briratro.redbull.serial.SerialUtils;

public class InspectionDownloadRequestPacket extends ApplicationPacket {
	private SerialInspectionDownloadRequest inspectionDownloadRequest;

	public SerialInspectionDownloadRequest getInspectionDownloadRequest() {
		return inspectionDownloadRequest;
	}
	
    public InspectionDownloadRequestPacket(SerialInspectionDownloadRequest inspectionDownloadRequest) {
        super(ApplicationPacketType.InspectionDownloadRequest);
        dataTypeVersion = 0;
        
        this.inspectionDownloadRequest = inspectionDownloadRequest;
    }

    public InspectionDownloadRequestPacket(byte[] byteArray, int start) {
		super(byteArray, start);

		// Only version 0 is parsed into a request object.
		if (dataTypeVersion == 0) {
			// Each string is a 2-byte length followed by that many bytes, and checkLength vets the
			// length first.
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
			
			// Fixed-width fields follow: an 8-byte IMEI, a 1-byte box type and the tick value as a
			// nullable (flag, then 8 bytes when present), read without bounds checks.
			long boxImei = SerialUtils.toLong(buffer, offset);
			offset += 8;
			
			byte boxType = SerialUtils.toByte(buffer, offset);
			offset += 1;
			
			Long lastUpdateTimeTicks = null;
			// The post-increment reads the presence flag at the current offset and steps past it
			// in one expression. Eight value bytes follow only when the flag is true, so the field
			// takes 1 byte or 9.
			if (SerialUtils.toBoolean(buffer, offset++)) {
				lastUpdateTimeTicks = SerialUtils.toLong(buffer, offset);
				offset += 8;
			}

			// The request object is built only after every field has been read.
			inspectionDownloadRequest = new SerialInspectionDownloadRequest();
			inspectionDownloadRequest.setToken(token);
			inspectionDownloadRequest.setDeviceInfo(deviceInfo);
			inspectionDownloadRequest.setBoxImei(boxImei);
			inspectionDownloadRequest.setBoxType(boxType);
			inspectionDownloadRequest.setLastUpdateTimeTicks(lastUpdateTimeTicks);
		} else {
			new IllegalArgumentException("Unknown Inspection Download Request Version: " + dataTypeVersion);
		}
    }

	/**
	 * Rejects negative lengths and lengths that overrun the buffer. For a 16-byte buffer at offset
	 * 10, a length of 6 passes and a length of 7 throws.
	 */
	private void checkLength(int length) {
		if (length < 0 || offset + length > buffer.length) {
			throw new IllegalArgumentException("Invalid field length: " + length);
		}
	}
    
	@Override
    public int getSizeOfBuffer() {
        // On top of the two strings, this adds 8 bytes for the IMEI, 1 for the box type, and 1 or
        // 9 for the optional tick value, depending on whether it is present.
        int size = super.getSizeOfBuffer();
        
        size += SerialUtils.getCharStringSize(inspectionDownloadRequest.getToken());
        size += SerialUtils.getCharStringSize(inspectionDownloadRequest.getDeviceInfo());
        
        size += SerialUtils.getSize(inspectionDownloadRequest.getBoxImei());
        size += SerialUtils.getSize(inspectionDownloadRequest.getBoxType());
        
        size += SerialUtils.getNullableSize(inspectionDownloadRequest.getLastUpdateTimeTicks());
        
        return size;
    }
    
    @Override
    public void addMeToBuffer() {
        super.addMeToBuffer();

		byte[] abToken = SerialUtils.getCharStringBytes(inspectionDownloadRequest.getToken());
		byte[] abDeviceInfo = SerialUtils.getCharStringBytes(inspectionDownloadRequest.getDeviceInfo());
		
		byte[] abBoxImei = SerialUtils.getBytes(inspectionDownloadRequest.getBoxImei());
		byte[] abBoxType = SerialUtils.getBytes(inspectionDownloadRequest.getBoxType());
		byte[] abLastUpdateTimeTicks = SerialUtils.getNullableBytes(inspectionDownloadRequest.getLastUpdateTimeTicks());

        // Copy order must match the parsing constructor, because the reader locates each field by
        // its position alone.
        System.arraycopy(abToken, 0, buffer, offset, abToken.length);
        offset += abToken.length;
        
        System.arraycopy(abDeviceInfo, 0, buffer, offset, abDeviceInfo.length);
        offset += abDeviceInfo.length;
        
        System.arraycopy(abBoxImei, 0, buffer, offset, abBoxImei.length);
        offset += abBoxImei.length;

        System.arraycopy(abBoxType, 0, buffer, offset, abBoxType.length);
        offset += abBoxType.length;
        
        System.arraycopy(abLastUpdateTimeTicks, 0, buffer, offset, abLastUpdateTimeTicks.length);
        offset += abLastUpdateTimeTicks.length;
    }

	}
