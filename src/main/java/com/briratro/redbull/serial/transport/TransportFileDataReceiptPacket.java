/*
 * Acknowledges a file data packet with two shorts after the base header: a packet number and a
 * next packet number. Both are set by the caller, such as TransportCoder.createFileDataReceipt,
 * and echoed unchanged. Decoding reads them in that order from the shared buffer after
 * super(input), and addMeToBuffer writes them back in the same order, so that order must stay
 * fixed.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

/**
 * File Data Receipt Packet [4][2][2][2] 
 * 
 * HOST [ 1][ 3][ 5][ 7]
 * MTS  [ 1][ 3][ 5][ 7]
 * 
 */

public class TransportFileDataReceiptPacket extends TransportPacket{
	
	private short packetNumber;
	private short nextPacketNumber;
	
	public TransportFileDataReceiptPacket(PacketType packetType, short sequenceNumber, short packetNumber,short nextPacketNumber, 
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.packetNumber = packetNumber;
		this.nextPacketNumber = nextPacketNumber;

	}
	
	/**
	 * Each field takes two bytes, so offset moves by 2 after each read and ends just past
	 * nextPacketNumber.
	 */
	public TransportFileDataReceiptPacket(byte[] input){
		
		super(input);
		
		this.packetNumber = SerialUtils.toShort(buffer, offset);
		offset += 2;
		this.nextPacketNumber = SerialUtils.toShort(buffer, offset);
		offset += 2;
		
	}
	
	public short getPacketNumber(){return this.packetNumber;}
	
	public short getNextPacketNumber(){return this.nextPacketNumber;}
	
	@Override
	public int getSizeOfBuffer(){	
		return (super.getSizeOfBuffer() +
				SerialUtils.getSize(this.packetNumber)+
				SerialUtils.getSize(this.nextPacketNumber));
	}	
	
	@Override
	public void addMeToBuffer(){
		
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();

		byte[] abPacketNumber = SerialUtils.getBytes(this.packetNumber);
		byte[] abNextPacketNumber = SerialUtils.getBytes(this.nextPacketNumber);
		
		System.arraycopy(abPacketNumber, 0, buffer, offset, abPacketNumber.length);
		offset += abPacketNumber.length;
		System.arraycopy(abNextPacketNumber, 0, buffer, offset, abNextPacketNumber.length);
		offset += abNextPacketNumber.length;
	}

}
