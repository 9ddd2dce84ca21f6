/*
 * Builds outgoing application packets from domain objects or plain fields, and rebuilds incoming
 * packets from raw bytes. Each encode overload checks its arguments, fills one request object and
 * wraps it in the matching packet subclass. That subclass's toByteArray later lays out the bytes.
 * decode reads only the type byte at index 0 to choose the subclass, then hands the whole array,
 * from offset 0, to that subclass's constructor, which re-reads the 7-byte header and parses the
 * body itself. The class holds no state, so every method is static and the calls need no order.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.serial.SerialAssignmentInsertRequest;
import com.briratro.redbull.serial.SerialConfigurationRequest;
import com.briratro.redbull.serial.SerialInspectionDownloadRequest;
import com.briratro.redbull.serial.SerialInspectionInsertRequest;
import com.briratro.redbull.serial.SerialLoginRequest;
import com.briratro.redbull.serial.SerialStatusChangeDownloadRequest;
import com.briratro.redbull.serial.SerialStatusChangeInsertRequest;
import com.briratro.redbull.serial.application.ApplicationPacket.ApplicationPacketType;

/**
* Class: ApplicationCoder
* 
* Encodes and decodes application packets and determines which class they have.
* 
* encode() methods return an instance of ApplicationPacket from a request object.
* decode() returns an instance of an ApplicationPacket from a byte array.
* 
* Ex:
* To Encode:
* ApplicationPacket appPacket = ApplicationCoder.encode(...);
* byte[] toSend = appPacket.toByteArray();
* To Decode:
* ApplicationPacket appPacket = ApplicationCoder.decode(serializedByteArray);
*/
public class ApplicationCoder {
	
	/**
	 * Login overload: any null string is rejected before any work starts. The username and
	 * password are not set on the request; only the authorization string built from them is
	 * stored, together with the device fields.
	 */
	public static ApplicationPacket encode(String username, String password, String deviceId, int deviceType, String deviceInfo) throws IllegalArgumentException{		
		
		if(username == null || password == null || deviceId == null || deviceInfo == null) {
			throw new IllegalArgumentException("Encoding Serial Login Application Packet - invalid argument");
		}
		
		SerialLoginRequest loginRequest = new SerialLoginRequest();
		
		String authorization = com.briratro.redbull.utilities.security.SecurityManager.createAuthorizationHeader(username, password);
		
		loginRequest.setAuthorization(authorization);
		loginRequest.setDeviceId(deviceId);
		// The cast keeps only the low 8 bits of deviceType, so values from 128 to 255 become
		// negative bytes and 256 becomes 0.
		loginRequest.setDeviceType((byte)deviceType);
		loginRequest.setDeviceInfo(deviceInfo);
		
		return new LoginRequestPacket(loginRequest);
	}

	/**
	 * Configuration overload: only the token is checked. deviceInfo may be null, and both ids pass
	 * through with no range check, unlike the download overloads below. This overload is told
	 * apart from the status-change download overload only by its missing fifth argument.
	 */
	public static ApplicationPacket encode(String token, String deviceInfo, int accountId, int driverId) 
			throws IllegalArgumentException{		
		
		if(token == null) {
			throw new IllegalArgumentException("Encoding Serial Configuration Application Packet - invalid argument");
		}
		
		SerialConfigurationRequest configRequest = new SerialConfigurationRequest();
		configRequest.setToken(token);
		configRequest.setDeviceInfo(deviceInfo);
		configRequest.setAccountId(accountId);
		configRequest.setDriverId(driverId);
		
		return new ConfigurationRequestPacket(configRequest);
	}

	/**
	 * Status-change upload: the domain object, token and device info go together to the request's
	 * constructor, and all three must be non-null. The other two upload overloads follow the same
	 * shape and differ only in the type of the first parameter.
	 */
	public static ApplicationPacket encode(
		StatusChange hosStatusChange, 
		String token, 
		String deviceInfo) 
		throws IllegalArgumentException {

		if(hosStatusChange == null
			|| token == null
			|| deviceInfo == null) {
			
			throw new IllegalArgumentException("ApplicationCoder attempting to encode null statusChange for upload");
		}
		
		SerialStatusChangeInsertRequest serialHosStatusChangeInsertRequest = 
			new SerialStatusChangeInsertRequest(
				hosStatusChange, 
				token, 
				deviceInfo);
		
		StatusChangeInsertRequestPacket statusChangeInsertRequest = 
			new StatusChangeInsertRequestPacket(serialHosStatusChangeInsertRequest);
	
		return statusChangeInsertRequest;
	}

public static ApplicationPacket encode(
		Inspection inspection, 
		String token, 
		String deviceInfo) 
		throws IllegalArgumentException {

		if(inspection == null
			|| token == null
			|| deviceInfo == null) {
			
			throw new IllegalArgumentException("ApplicationCoder attempting to encode null inspection for upload");
		}
		
		SerialInspectionInsertRequest serialInspectionInsertRequest = 
			new SerialInspectionInsertRequest(
				inspection, 
				token, 
				deviceInfo);
		
		InspectionInsertRequestPacket inspectionInsertRequest = 
			new InspectionInsertRequestPacket(serialInspectionInsertRequest);
	
		return inspectionInsertRequest;
	}

/**
 * Assignment upload; the bytes this packet produces follow the layout defined in
 * AssignmentInsertRequestPacket.
 */
public static ApplicationPacket encode(
		Assignment assignment, 
		String token, 
		String deviceInfo) 
		throws IllegalArgumentException {

		if(assignment == null
			|| token == null
			|| deviceInfo == null) {
			
			throw new IllegalArgumentException("ApplicationCoder attempting to encode null assignment for upload");
		}
		
		SerialAssignmentInsertRequest serialAssignmentInsertRequest = 
			new SerialAssignmentInsertRequest(
				assignment, 
				token, 
				deviceInfo);
		
		AssignmentInsertRequestPacket assignmentInsertRequest = 
			new AssignmentInsertRequestPacket(serialAssignmentInsertRequest);
	
		return assignmentInsertRequest;
	}
	
	/**
	 * Status-change download: the ids and lastUpdateTimeTicks may be zero but not negative.
	 * Overload choice matters here. A call such as encode(t, d, 5, 7, 0L) passes an int as the
	 * third argument, so it lands here even when an inspection download was meant, because this
	 * signature is the more specific match. The inspection overload needs a long in that position,
	 * for example 5L.
	 */
	public static ApplicationPacket encode(
		String token, 
		String deviceInfo, 
		int accountId, 
		int driverId,
		long lastUpdateTimeTicks) 
		throws IllegalArgumentException {

		if(token == null
			|| deviceInfo == null
			|| lastUpdateTimeTicks < 0
			|| accountId < 0
			|| driverId < 0) {
			
			throw new IllegalArgumentException("Encoding status change download request application packet - invalid argument");
		}
		
		SerialStatusChangeDownloadRequest serialHosStatusChangeDownloadRequest = 
			new SerialStatusChangeDownloadRequest();
	
		serialHosStatusChangeDownloadRequest.setToken(token);
		serialHosStatusChangeDownloadRequest.setDriverId(driverId);
		serialHosStatusChangeDownloadRequest.setAccountId(accountId);
		serialHosStatusChangeDownloadRequest.setDeviceInfo(deviceInfo);
		serialHosStatusChangeDownloadRequest.setLastUpdateTimeTicks(lastUpdateTimeTicks);
		
		StatusChangeDownloadRequestPacket statusChangeDownloadRequest = 
			new StatusChangeDownloadRequestPacket(serialHosStatusChangeDownloadRequest);
		
		return statusChangeDownloadRequest;
	}	
	
	/**
	 * Inspection download: boxImei and boxType must be at least 1, while lastUpdateTimeTicks may
	 * be 0. The boxType cast keeps only its low 8 bits.
	 */
	public static ApplicationPacket encode(
		String token, 
		String deviceInfo, 
		long boxImei,
		int boxType,
		long lastUpdateTimeTicks) 
		throws IllegalArgumentException {

		if(token == null
			|| deviceInfo == null
			|| boxImei < 1
			|| boxType < 1
			|| lastUpdateTimeTicks < 0) {
			
			throw new IllegalArgumentException("Encoding inspection download request application packet - invalid argument");
		}
		
		SerialInspectionDownloadRequest serialInspectionDownloadRequest = 
			new SerialInspectionDownloadRequest();
	
		serialInspectionDownloadRequest.setBoxImei(boxImei);
		serialInspectionDownloadRequest.setToken(token);
		serialInspectionDownloadRequest.setDeviceInfo(deviceInfo);
		serialInspectionDownloadRequest.setBoxType((byte)boxType);
		serialInspectionDownloadRequest.setLastUpdateTimeTicks(lastUpdateTimeTicks);
		
		InspectionDownloadRequestPacket inspectionDownloadRequest = 
			new InspectionDownloadRequestPacket(serialInspectionDownloadRequest);
		
		return inspectionDownloadRequest;
	}		
	
	/**
	 * The 7-byte check guarantees only the header; the length of the body is left to the subclass
	 * constructor, which reads from the same array. The decoded packet keeps a reference to
	 * byteArray, so calling toByteArray on it returns that same array.
	 */
	public static ApplicationPacket decode(byte[] byteArray) throws IllegalArgumentException {

		if(byteArray == null || byteArray.length == 0)
			throw new IllegalArgumentException("Byte Array is Null or Empty.");
		
		// Header - 7 bytes. (ApplicationPacketType[byte] + DataTypeVersion[short] + BodyBufferSize[int])
		if(byteArray.length < 7)
			throw new IllegalArgumentException("Byte Array has invalid data");

		ApplicationPacket packetToReturn = null;

		// byteArray[0] is a signed byte, so type bytes 128 to 255 reach fromInt as negative
		// numbers. Any value outside 21–34 yields null and ends in the final else.
		ApplicationPacketType applicationPacketType = ApplicationPacketType.fromInt(byteArray[0]);

		// LoginRequest
		if(applicationPacketType == ApplicationPacketType.LoginRequest) {
			// Each branch passes offset 0 because the subclass constructor parses the header again
			// before it reads the body.
			packetToReturn = new LoginRequestPacket(byteArray, 0);
		}
		// LoginResponse
		else if(applicationPacketType == ApplicationPacketType.LoginResponse) {
			packetToReturn = new LoginResponsePacket(byteArray, 0);
		}
		// ConfigurationRequest
		else if(applicationPacketType == ApplicationPacketType.ConfigurationRequest) {
			packetToReturn = new ConfigurationRequestPacket(byteArray, 0);
		}
		// ConfigurationResponse
		else if(applicationPacketType == ApplicationPacketType.ConfigurationResponse) {
			packetToReturn = new ConfigurationResponsePacket(byteArray, 0);
		}	
		// StatusChangeDownloadRequest
		else if(applicationPacketType == ApplicationPacketType.StatusChangeDownloadRequest) {
			packetToReturn = new StatusChangeDownloadRequestPacket(byteArray, 0);
		}
		// StatusChangeDownloadResponse
		else if(applicationPacketType == ApplicationPacketType.StatusChangeDownloadResponse) {
			packetToReturn = new StatusChangeDownloadResponsePacket(byteArray, 0);
		}	
		// StatusChangeInsertRequest
		else if(applicationPacketType == ApplicationPacketType.StatusChangeInsertRequest) {
			packetToReturn = new StatusChangeInsertRequestPacket(byteArray, 0);
		}
		// StatusChangeInsertResponse
		else if(applicationPacketType == ApplicationPacketType.StatusChangeInsertResponse) {
			packetToReturn = new StatusChangeInsertResponsePacket(byteArray, 0);
		}	
		// InspectionInsertRequest
		else if(applicationPacketType == ApplicationPacketType.InspectionInsertRequest) {
			packetToReturn = new InspectionInsertRequestPacket(byteArray, 0);
		}
		// InspectionInsertResponse
		else if(applicationPacketType == ApplicationPacketType.InspectionInsertResponse) {
			packetToReturn = new InspectionInsertResponsePacket(byteArray, 0);
		}					
		
		// InspectionDownloadRequest
		else if(applicationPacketType == ApplicationPacketType.InspectionDownloadRequest) {
			packetToReturn = new InspectionDownloadRequestPacket(byteArray, 0);
		}
		// InspectionDownloadResponse
		else if(applicationPacketType == ApplicationPacketType.InspectionDownloadResponse) {
			packetToReturn = new InspectionDownloadResponsePacket(byteArray, 0);
		}		
		
		// AssignmentInsertRequest
		else if(applicationPacketType == ApplicationPacketType.AssignmentInsertRequest) {
			packetToReturn = new AssignmentInsertRequestPacket(byteArray, 0);
		}
		// AssignmentInsertResponse
		else if(applicationPacketType == ApplicationPacketType.AssignmentInsertResponse) {
			packetToReturn = new AssignmentInsertResponsePacket(byteArray, 0);
		}				
		
		else {
			// the type may be null for an unknown value, so report the raw byte
			throw new IllegalArgumentException("ApplicationCoder.decode(): unknown application packet type " + byteArray[0]);
		}
		
		return packetToReturn;
	}

}
