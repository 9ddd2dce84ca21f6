/*
 * Wraps a whole payload in one packet, with the data right after the base header and no length
 * field. TransportCoder.encodePacket uses it for inputs of at most 483 bytes.
 */
package com.briratro.redbull.serial.transport;

/**
 * Fix Data Packet [4] [N]
 * 
 * HOST [ 1][ 3] [var]
 * MTS  [ 1][ 3] [var]
 * 
 */


public class TransportFixPacket extends TransportPacket{

	private byte[] fixData;
	
	public TransportFixPacket(PacketType packetType, short sequenceNumber, byte[] fixData,
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.fixData = fixData;
	}
	
	public TransportFixPacket(byte[] input){
		
		super(input);
		
		// Takes every byte after the header except the final one; with a 30-byte buffer and an
		// offset of 7, 22 bytes are copied.
		this.fixData = new byte[this.buffer.length - 1 - this.offset];
		System.arraycopy(buffer, offset, fixData, 0, this.fixData.length);
		offset += this.fixData.length;
	}
	
	public byte[] getFixData(){return this.fixData;}
	
	@Override
	public int getSizeOfBuffer(){
		
		return super.getSizeOfBuffer()+this.fixData.length;
		
	}	
	
	@Override
	public void addMeToBuffer(){
		
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();
		
		System.arraycopy(this.fixData, 0, buffer, offset, this.fixData.length);
		offset += this.fixData.length;

	}

}
