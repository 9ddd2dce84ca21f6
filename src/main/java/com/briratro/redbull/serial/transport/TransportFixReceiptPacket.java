/*
 * Acknowledges a fix packet with nothing beyond the base header, so both constructors only pass
 * through to TransportPacket.
 */
package com.briratro.redbull.serial.transport;

/**
 * Fix Data Receipt Packet 
 * [4] 
 * 
 * HOST [ 1][ 3] 
 * MTS  [ 1][ 3] 
 * 
 */
public class TransportFixReceiptPacket  extends TransportPacket{
	
	public TransportFixReceiptPacket(PacketType packetType, short sequenceNumber, 
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);

	}
	
	public TransportFixReceiptPacket(byte[] input){
		
		super(input);

		
	}
	
}
