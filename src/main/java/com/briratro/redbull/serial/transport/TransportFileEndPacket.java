/*
 * Closes a multi-packet file with a 4-byte CRC32 that encodePacket computes over the whole
 * payload. mergePacket compares it against the joined contents of the data packets. The value is
 * read right after the base header and written back in the same place.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

/**
 * File End Packet [4][2][4]
 * 
 * HOST [ 1][ 3][ 5]
 * MTS  [ 1][ 3][ 5]
 * 
 */
public class TransportFileEndPacket extends TransportPacket{

	private int crc;
	
	public TransportFileEndPacket(PacketType packetType, short sequenceNumber, int crc,
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.crc = crc;
	}
	
	public TransportFileEndPacket(byte[] input){
		
		super(input);
		
		this.crc = SerialUtils.toInt(buffer, offset);
		offset += 4;
		
	}
	
	public int getCrc(){return this.crc;}
	
	@Override
	public int getSizeOfBuffer(){		
		return (super.getSizeOfBuffer() +
				SerialUtils.getSize(this.crc));
	}	
	
	@Override
	public void addMeToBuffer(){
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();
		
		byte[] abCRC = SerialUtils.getBytes(crc);		
		System.arraycopy(abCRC, 0, buffer, offset, abCRC.length);
		offset += abCRC.length;

	}
}
