/*
 * Opens a multi-packet file with a one-byte file type and a two-byte count of the data packets
 * that follow. Both are read after the base header and written back in that order. encodePacket
 * gives it the sequence number just before the first data packet's.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

/**
 * File Start Packet [4][2][1][2]
 * 
 * HOST [ 1][ 3][ 5][ 6]
 * MTS  [ 1][ 3][ 5][ 6]
 * 
 */

public class TransportFileStartPacket extends TransportPacket{
	
	private byte fileType;
	private short packetCount;
	
	public TransportFileStartPacket(PacketType packetType, short sequenceNumber, byte fileType, short packetCount, 
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.fileType = fileType;
		// mergePacket requires this count to equal the list size minus the start and end packets.
		// For example, encodePacket splits 1000 bytes into 483, 483 and 34 and stores 3.
		this.packetCount = packetCount;
	}
	
	public TransportFileStartPacket(byte[] input){
		
		super(input);
		
		this.fileType = SerialUtils.toByte(buffer, offset);
		offset += 1;
		this.packetCount = SerialUtils.toShort(buffer, offset);
		offset += 2;
		
	}
	
	public byte getFileType(){return this.fileType;}

	public short getPacketCount(){return this.packetCount;}

	
	@Override
	public int getSizeOfBuffer(){		
		return (super.getSizeOfBuffer() +
				SerialUtils.getSize(this.fileType)+
				SerialUtils.getSize(this.packetCount));
	}	
	
	@Override
	public void addMeToBuffer(){
		
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();
		
		byte[] abFileType = SerialUtils.getBytes(this.fileType);	
		byte[] abPacketCount = SerialUtils.getBytes(this.packetCount);
		
		System.arraycopy(abFileType, 0, buffer, offset, abFileType.length);
		offset += abFileType.length;
		System.arraycopy(abPacketCount, 0, buffer, offset, abPacketCount.length);
		offset += abPacketCount.length;

	}

}
