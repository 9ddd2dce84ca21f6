/*
 * Defines a framed serial transport packet and converts it both ways between fields and bytes. The
 * three-argument constructor holds the fields of an outgoing packet, and toByteArray builds its
 * buffer once by sizing it, writing the header through addMeToBuffer and storing a checksum in the
 * last byte. The byte-array constructor goes the other way: it checks the start byte and type,
 * reads the header fields in a fixed order and rejects the packet if the stored checksum does not
 * match a recomputed one. Header size depends on whether a VTU ESN is present, so every size and
 * checksum bound is computed after vtuEsn is known.
 */
package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

public class TransportPacket {
  public enum ResultCode {
    Success(0x00),
    CRCError(0x01),
    NoTransferInProgress(0x02),
    TransferNotAllowed(0x03),
    UnsupportedFileType(0x04); 
    
    private int value;
    
    private ResultCode(int value) {
      this.value = value;
    }
    public int getValue() {
      return value;
    }

    /**
     * Returns null for any value outside 0x00 to 0x04, so callers must handle an unknown result
     * code themselves.
     */
    public static ResultCode fromInt(int value) {
      ResultCode code = null;
      switch (value) {
      case 0x00:
        code = Success;
        break;
      case 0x01:
        code = CRCError;
        break;
      case 0x02:
        code = NoTransferInProgress;
        break;
      case 0x03:
        code = TransferNotAllowed;
        break;
      case 0x04:
        code = UnsupportedFileType;
        break;
      } 
      
      return code;
    }
  }
  
  public enum PacketType {
    StartPacket((byte) 0x40),
    DataPacket((byte) 0x41),
    EndPakcet((byte) 0x42),
    StartReceiptPacket((byte) 0x43),
    DataReceiptPacket((byte) 0x44),
    EndReceiptPacket((byte) 0x45),
    FixPacket((byte) 0x46),
    FixReceiptPacket((byte) 0x47);
    
    private byte value;
    
    private PacketType(byte value) {
      this.value = value;
    }
    public byte getValue() {
      return value;
    }

    /**
     * Returns null for an unknown type byte; the parsing constructor rejects that null with an
     * IllegalArgumentException.
     */
    public static PacketType fromByte(byte value) {
      PacketType type = null;
      switch (value) {
      case 0x40:
        type = StartPacket;
        break;
      case 0x41:
        type = DataPacket;
        break;
      case 0x42:
        type = EndPakcet;
        break;
      case 0x43:
        type = StartReceiptPacket;
        break;
      case 0x44:
        type = DataReceiptPacket;
        break;
      case 0x45:
        type = EndReceiptPacket;
        break;
      case 0x46:
        type = FixPacket;
        break;
      case 0x47:
        type = FixReceiptPacket;
        break;
      } 
      
      return type;
    }
  }
  
  /**
   * Marker byte written first by addMeToBuffer; the parsing constructor throws unless the buffer's
   * first byte equals it.
   */
  private static final byte PACKET_START_TEXT = (byte) 0x84;
  
  private PacketType packetType;
  private short sequenceNumber;
  /**
   * Null means no ESN; the serialized header then carries only the presence flag and omits the
   * four ESN bytes.
   */
  protected Integer vtuEsn;
  protected byte[] buffer;
  /**
   * After parsing or addMeToBuffer this points just past the header, where any payload begins.
   */
  protected int offset;
  protected short payloadLength;
  protected byte checkSum;
  
  /**
   * Builds an outgoing packet; buffer stays null until toByteArray creates it.
   */
  public TransportPacket(PacketType packetType, short sequenceNumber, Integer vtuEsn) {
    this.packetType = packetType;
    this.sequenceNumber = sequenceNumber;
    this.vtuEsn = vtuEsn;
  }
  
  /**
   * Parses a received packet, throwing IllegalArgumentException on a bad start byte, unknown type
   * or checksum mismatch. The array is kept as the buffer, so toByteArray later returns this same
   * array.
   */
  public TransportPacket(byte[] byteArray) {
    this.buffer =  byteArray;
    offset = 0;
    
    byte packetStart = SerialUtils.toByte(this.buffer, offset);
    offset += 1;
    
    if ( packetStart != PACKET_START_TEXT ) {
      throw new IllegalArgumentException("Fail to construct a transport packet due to invalid start byte.");
    }
    
    packetType = PacketType.fromByte(SerialUtils.toByte(this.buffer, offset));
    if ( packetType == null ) {
      throw new IllegalArgumentException("Fail to construct a transport packet due to invalid packet type.");
    }
    offset += 1;
    
    // A presence flag precedes the ESN: with the flag set the header read here is 1+1+1+4+2+2 = 11
    // bytes; without it, 7.
    boolean hasVTUEsn = SerialUtils.toBoolean(this.buffer, offset);
    offset += 1;
    
    if ( hasVTUEsn ) {
      vtuEsn = SerialUtils.toInt(this.buffer, offset);
      offset += 4;
    } else {
      vtuEsn = null;
    }
    
    sequenceNumber = SerialUtils.toShort(this.buffer, offset);
    offset += 2;
    
    payloadLength = SerialUtils.toShort(this.buffer, offset);
    offset += 2;
    
    // Runs after vtuEsn is set because getHeaderSize, used for the checksum bounds, depends on it.
    checkSum = this.buffer[this.buffer.length - 1];
    
    byte caledCheckSum = SerialUtils.checkSum(this.buffer, getHeaderSize(), this.buffer.length - 1 - getTailSize());
    
    if ( caledCheckSum != checkSum ) {
        throw new IllegalArgumentException("Failed to constuct the packet due to invalid check sum.");
    }
  }
  
  public PacketType getPacketType() {
    return packetType;
  }

  public short getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Builds the buffer only on the first call and returns the same array afterwards, so field
   * changes made after that are not reflected.
   */
  public byte [] toByteArray() {
    byte [] buffer;
    
    if ( this.buffer != null ) {
      buffer = this.buffer;
    } else {
      int size = getSizeOfBuffer();
      
      this.buffer = new byte[size];
      
      // Must be set before addMeToBuffer, which writes it. With the base getSizeOfBuffer this is
      // always 0.
      payloadLength = (short) (size - getHeaderSize() - getTailSize());
      
      addMeToBuffer();
      
      // The checksum is computed after the header is written and stored in the single tail byte,
      // matching what the parsing constructor verifies.
      byte checkSum = SerialUtils.checkSum(this.buffer, getHeaderSize(), this.buffer.length - 1 - getTailSize()); 
        
      this.buffer[this.buffer.length - 1] = checkSum;
      
      buffer = this.buffer;
    }
    
    return buffer;
  }
  
  /**
   * Header plus tail only, so a packet with a payload must report a larger size for toByteArray to
   * allocate room for it.
   */
  public int getSizeOfBuffer() {
    return getHeaderSize() + getTailSize();
  }
  
  /**
   * Writes only the header, starting over at offset 0; this.buffer must already be allocated with
   * room for it.
   */
  public void addMeToBuffer() {
    offset = 0;
    //
    // Start text.
    //
    this.buffer[offset] = PACKET_START_TEXT;
    offset += 1;
    
    //
    // Save the packet type.
    //
    this.buffer[offset] = this.packetType.getValue();
    offset += 1;
    
    //
    // Save the VTU ESN.
    //
    byte [] abVTUEsn = SerialUtils.getNullableBytes(this.vtuEsn);
    System.arraycopy(abVTUEsn, 0, this.buffer, offset, abVTUEsn.length);
    offset += abVTUEsn.length;
    
    byte [] abSequenceNumber = SerialUtils.getBytes(this.sequenceNumber);
    System.arraycopy(abSequenceNumber, 0, this.buffer, offset, abSequenceNumber.length);
    offset += abSequenceNumber.length;
    
    byte [] abPayloadLength = SerialUtils.getBytes(this.payloadLength);
    System.arraycopy(abPayloadLength, 0, this.buffer, offset, abPayloadLength.length);
    offset += abPayloadLength.length;
  }
  
  /**
   * Counts the ESN through getNullableSize, so the result changes with whether vtuEsn is null.
   */
  private int getHeaderSize() {
    return  SerialUtils.getSize(PACKET_START_TEXT) +
            SerialUtils.getSize(this.packetType.getValue()) + 
            SerialUtils.getNullableSize(this.vtuEsn) + 
            SerialUtils.getSize(this.sequenceNumber) +
            SerialUtils.getSize(this.payloadLength);
  }
  
  private int getTailSize() {
    return 1; 
  }
}
