/*
 * Answers a file end packet with a result code and a file type, one byte each, after the base
 * header. Decoding and addMeToBuffer handle the two fields in the same order. getSizeOfBuffer and
 * addMeToBuffer both call resultCode.getValue(), so resultCode must be set before either runs.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

/**
 * File End Receipt Packet [4][2][1][1]
 * 
 * HOST [ 1][ 3][ 5][ 6]
 * MTS  [ 1][ 3][ 5][ 6]
 * 
 */

public class TransportFileEndReceiptPacket extends TransportPacket{
	
	private ResultCode resultCode;
	private byte fileType;
	
	public TransportFileEndReceiptPacket(PacketType packetType, short sequenceNumber, ResultCode resultCode, byte fileType, 
			Integer deviceId) {
		
		super(packetType,sequenceNumber, deviceId);
		
		this.resultCode = resultCode;
		this.fileType = fileType;
	}
	
	public TransportFileEndReceiptPacket(byte[] input){
		
		super(input);
		
		// The byte is signed, so widening it to int keeps the sign: a wire value of 0xFF reaches
		// ResultCode.fromInt as -1, not 255.
		byte bResultCode = SerialUtils.toByte(buffer, offset);
		offset += 1;
		this.resultCode = ResultCode.fromInt((int)bResultCode);
		this.fileType = SerialUtils.toByte(buffer, offset);
		offset += 1;
		
	}
	
	public ResultCode getResultCode(){return this.resultCode;}

	public byte getFileType(){return this.fileType;}
	
	@Override
	public int getSizeOfBuffer(){	
		return (super.getSizeOfBuffer() +
				SerialUtils.getSize((byte)this.resultCode.getValue())+
				SerialUtils.getSize(this.fileType));
	}	
	
	@Override
	public void addMeToBuffer(){
		
		//Super's behavior to incorporate its data members
		super.addMeToBuffer();

		byte[] abResultCode = SerialUtils.getBytes((byte)this.resultCode.getValue());
		byte[] abFileType = SerialUtils.getBytes(this.fileType);
		
		System.arraycopy(abResultCode, 0, buffer, offset, abResultCode.length);
		offset += abResultCode.length;
		System.arraycopy(abFileType, 0, buffer, offset, abFileType.length);
		offset += abFileType.length;

	}

}
