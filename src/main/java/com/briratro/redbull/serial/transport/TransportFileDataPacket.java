/*
 * Carries one chunk of a multi-packet file. TransportCoder.encodePacket builds these with up to
 * 483 bytes each and packet numbers starting at 0, and mergePacket joins their data in list order.
 * When parsing, the base class reads the header first. This class then reads packet number, length
 * and file type from the shared buffer and offset before copying the data, and addMeToBuffer
 * writes the same fields in the same order.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

/**
 * File Data Packet [4][2][2][1] [N]
 * 
 * HOST [ 1][ 3][ 5][ 7] [var][last]
 * MTS  [ 1][ 3][ 5][ 7] [var][last]
 * 
 */

public class TransportFileDataPacket extends TransportPacket{
	
	private short packetNumber;
	private short dataLength;
	private byte fileType;
	private byte[] fileData;
	
	/**
	 * The array is kept, not copied. A decoder reads dataLength bytes but addMeToBuffer writes
	 * fileData.length bytes, so the two must agree.
	 */
	public TransportFileDataPacket(PacketType packetType, short sequenceNumber, short packetNumber,short dataLength, byte fileType, byte[] fileData, 
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.packetNumber = packetNumber;
		this.dataLength = dataLength;
		this.fileType = fileType;
		this.fileData = fileData;

	}
	
	public TransportFileDataPacket(byte[] input){
		
		super(input);
		
		this.packetNumber = SerialUtils.toShort(buffer, offset);
		offset += 2;
		this.dataLength = SerialUtils.toShort(buffer, offset);
		offset += 2;
		this.fileType = SerialUtils.toByte(buffer, offset);
		offset += 1;
		
		// Rejects a negative length, which the short holds when its top bit is set, or one beyond
		// the bytes left in the buffer. With 20 bytes left, a length of 25 throws before arraycopy
		// can overrun.
		if (this.dataLength < 0 || this.dataLength > buffer.length - offset)
			throw new IllegalArgumentException("Invalid Data Length:" + this.dataLength);
		
		this.fileData = new byte[this.dataLength];
		
		System.arraycopy(buffer, offset, fileData, 0, this.fileData.length);
		offset += this.fileData.length;
		
	}
	
	public short getPacketNumber(){return this.packetNumber;}
	
	public short getDataLength(){return this.dataLength;}

	public byte getFileType(){return this.fileType;}
	
	public byte[] getFileData(){return this.fileData;}
	
	@Override
	public int getSizeOfBuffer(){	
		return (super.getSizeOfBuffer() +
				SerialUtils.getSize(this.packetNumber)+
				SerialUtils.getSize(this.dataLength)+
				SerialUtils.getSize(this.fileType)+
				this.fileData.length);
	}	
	
	@Override
	public void addMeToBuffer(){
		
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();

		byte[] abPacketNumber = SerialUtils.getBytes(this.packetNumber);
		byte[] abDataLength = SerialUtils.getBytes(this.dataLength);
		byte[] abFileType = SerialUtils.getBytes(this.fileType);
		
		System.arraycopy(abPacketNumber, 0, buffer, offset, abPacketNumber.length);
		offset += abPacketNumber.length;
		System.arraycopy(abDataLength, 0, buffer, offset, abDataLength.length);
		offset += abDataLength.length;		
		System.arraycopy(abFileType, 0, buffer, offset, abFileType.length);
		offset += abFileType.length;

		//FILE DATA
		System.arraycopy(this.fileData, 0, buffer, offset, this.fileData.length);
		offset += this.fileData.length;
	}

}
