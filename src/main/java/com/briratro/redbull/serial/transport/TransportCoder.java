package com.briratro.redbull.serial.transport;

import com.briratro.redbull.serial.SerialUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Splits payloads into transport packets and rebuilds them. A payload of at most 483 bytes goes
 * out as one Fix packet; a longer one goes out as a start packet, numbered data packets and an end
 * packet carrying a CRC32 of the whole payload.
 */
public class TransportCoder {

	/**
	 * Maximum length the data portion of the File Data packet can hold.
	 */
	private final static int MAX_FILEDATA_SIZE = 483;

	/**
	 * Maximum length the data portion of the Fix packet can hold.
	 */
	private final static int MAX_FIXEDATA_SIZE = 483;

	/***
	 * Checks the Byte Array for Correct data and converts into Transport Packet
	 * 
	 * @param sequenceNumber
	 *            Starting Sequence Number to use
	 * @param b
	 * 			  Array of bytes to be wrapped in a transport packet
	 * @return Array of Transport Packets if success
	 * 
	 * @throws IllegalArgumentException byte Array is null or Empty
	 */
	public static List<TransportPacket> encodePacket( byte[] b, short sequenceNumber, Integer vtuEsn )
			throws IllegalArgumentException {
		// Null and empty input are rejected, so every call returns at least one packet.
		if ( ( b == null ) || ( b.length == 0 ) )
			throw new IllegalArgumentException( "Byte Array is Null or Empty." );

		List<TransportPacket> ret = new ArrayList<TransportPacket>();

		int currentBufferLoc = 0;

		// Exactly 483 bytes still fits one Fix packet; 484 bytes switches to the start, data and
		// end form.
		if ( b.length <= MAX_FIXEDATA_SIZE ) {

			TransportPacket p = createFixDataPacket( sequenceNumber, b, vtuEsn );

			ret.add( p );

		}
		else {
			// The CRC covers the whole unsplit payload; mergePacket recomputes it over the joined
			// data and compares it with the end packet.
			int crc = SerialUtils.calcCRC32( b );

			List<TransportPacket> dataPackets = new ArrayList<TransportPacket>();

			short packetCount = 0;
			byte[] fileData = null;
			// Each pass takes one 483-byte chunk, or the remainder if it is shorter. For example,
			// 1000 bytes gives chunks of 483, 483 and 34, with packet numbers 0, 1 and 2.
			while ( currentBufferLoc < b.length ) {

				// A remainder of exactly 483 bytes goes to the full-chunk branch below, so no
				// empty data packet is ever produced.
				if ( ( b.length - currentBufferLoc ) < MAX_FILEDATA_SIZE ) {
					fileData = new byte[b.length - currentBufferLoc];
					System.arraycopy( b, currentBufferLoc, fileData, 0, fileData.length );
					// Sequence numbers are shorts and wrap past 32767; data packets take start+1
					// through start+N.
					sequenceNumber++;
					TransportPacket packet = createFileDataPacket( sequenceNumber, packetCount, (short) fileData.length,
							(byte) 0, fileData, vtuEsn );

					dataPackets.add( packet );

					currentBufferLoc += fileData.length;
					packetCount++;
				}

				else {
					fileData = new byte[MAX_FILEDATA_SIZE];
					System.arraycopy( b, currentBufferLoc, fileData, 0, fileData.length );
					sequenceNumber++;
					TransportPacket packet = createFileDataPacket( sequenceNumber, packetCount, (short) fileData.length,
							(byte) 0, fileData, vtuEsn );

					dataPackets.add( packet );

					currentBufferLoc += fileData.length;
					packetCount++;
				}

			}

			// The start packet carries the initial sequence number
			TransportPacket startPacket = createFileStartPacket( (short) ( sequenceNumber - packetCount ), (byte) 0,
					(short) dataPackets.size(), vtuEsn );
			// The list order is start, data packets, end; mergePacket relies on exactly this
			// layout.
			ret.add( startPacket );

			ret.addAll( dataPackets );

			// The end packet takes the next number after the last data packet, start+N+1.
			sequenceNumber++;

			TransportPacket endPacket = createFileEndPacket( sequenceNumber, crc, vtuEsn );
			ret.add( endPacket );

		}

		return ret;
	}

	/***
	 * Checks the Byte Array for Correct data and converts into Transport Packet
	 * 
	 * @param b
	 *            Array of bytes containing a transport packet
	 * @return Transport Packet
	 * @throws IllegalArgumentException byte Array is null or Empty,Unknow Packet Type
	 */
	public static TransportPacket decodePacket( byte[] b ) throws IllegalArgumentException {
		// The type byte is read at index 1, so a one-byte array fails with an index exception here
		// rather than the message above.
		if ( ( b == null ) || ( b.length == 0 ) )
			throw new IllegalArgumentException( "Byte Array is Null or Empty." );

		TransportPacket p = null;

		// The second byte selects the packet class; each class then parses its own fields after
		// the common header.
		byte type = b[1];

		if ( type == TransportPacket.PacketType.StartPacket.getValue() ) {

			p = new TransportFileStartPacket( b );

		}
		else if ( type == TransportPacket.PacketType.DataPacket.getValue() ) {

			p = new TransportFileDataPacket( b );

		}
		else if ( type == TransportPacket.PacketType.EndPakcet.getValue() ) {

			p = new TransportFileEndPacket( b );

		}
		else if ( type == TransportPacket.PacketType.StartReceiptPacket.getValue() ) {

			p = new TransportFileStartReceiptPacket( b );

		}
		else if ( type == TransportPacket.PacketType.DataReceiptPacket.getValue() ) {

			p = new TransportFileDataReceiptPacket( b );

		}
		else if ( type == TransportPacket.PacketType.EndReceiptPacket.getValue() ) {

			p = new TransportFileEndReceiptPacket( b );

		}
		else if ( type == TransportPacket.PacketType.FixPacket.getValue() ) {

			p = new TransportFixPacket( b );

		}
		else if ( type == TransportPacket.PacketType.FixReceiptPacket.getValue() ) {

			p = new TransportFixReceiptPacket( b );

		}

		else {

			throw new IllegalArgumentException( "Unknow Packet Type:" + type );

		}

		return( p );

	}

	/***
	 * Converts a List of Transport Packets into Byte Array
	 * 
	 * @param packets
	 *            List of Transport Packets: a start packet, the data packets and an end packet
	 * @return Array of bytes containing the merged file data
	 * @throws IllegalArgumentException
	 * 			   Packets is null,
	 * 			   Packets Size is Less than 3,
	 *             Packets Size is wrong,
	 *             Packets are not in the expected sequence,
	 *             Packets has invalid data.
	 */
	public static byte[] mergePacket( List<TransportPacket> packets ) throws IllegalArgumentException {
		// Expects the list in the order encodePacket produces: index 0 is the start packet, the
		// last entry is the end packet, and everything between is a data packet. A wrong type at
		// any of these positions throws ClassCastException, not IllegalArgumentException.
		if ( ( packets == null ) )
			throw new IllegalArgumentException( "Packets is null." );

		if ( ( packets.size() < 3 ) )
			throw new IllegalArgumentException( "Packets Size is Less than 3" );

		TransportFileStartPacket startPacket = (TransportFileStartPacket) packets.get( 0 );

		// The start packet's count must equal the number of packets between start and end.
		if ( ( startPacket.getPacketCount() ) != packets.size() - 2 )
			throw new IllegalArgumentException( "Packets Size is wrong" );

		ByteArrayBuffer buf = new ByteArrayBuffer( 0 );

		for ( int i = 1; i < ( packets.size() - 1 ); i++ )
		{
			TransportFileDataPacket dataPacket = (TransportFileDataPacket) packets.get( i );

			byte[] data = dataPacket.getFileData();
			short packetNumber = dataPacket.getPacketNumber();

			// Data packets must be in list order with packet numbers starting at 0, so packet
			// number k sits at index k+1.
			if ( ( packetNumber + 1) != i )
				throw new IllegalArgumentException( "Packets are not in the expected sequence" );

			buf.append( data, 0, data.length );

		}

		TransportFileEndPacket endPacket = (TransportFileEndPacket) packets.get( packets.size() - 1 );

		// This only checks the joined data against the end packet's CRC; sequence numbers are
		// never checked.
		if ( endPacket.getCrc() != SerialUtils.calcCRC32( buf.toByteArray() ) )
			throw new IllegalArgumentException( "Packets has invalid data." );

		return( buf.toByteArray() );
	}

	/***
	 * @param sequenceNumber The current sequence number
	 * @param resultCode The Result Code
	 * @param fileType The File Type
	 * @param deviceId The Device Id
	 * 
	 * @return returns a Transport File Start Receipt Packet
	 */
	public static TransportPacket createFileStartReceipt( short sequenceNumber, TransportPacket.ResultCode resultCode,
			byte fileType, Integer deviceId ) {
		return new TransportFileStartReceiptPacket( TransportPacket.PacketType.StartReceiptPacket, sequenceNumber,
				resultCode, fileType, deviceId );
	}

	/***
	 * @param sequenceNumber The current sequence number
	 * @param packetNumber The current packet number
	 * @param nextPacketNumber The Next Packet Number
	 * @param deviceId The Device Id
	 * 
	 * @return returns a Transport File Data Receipt Packet
	 */
	public static TransportPacket createFileDataReceipt( short sequenceNumber, short packetNumber,
			short nextPacketNumber, Integer deviceId ) {
		return new TransportFileDataReceiptPacket( TransportPacket.PacketType.DataReceiptPacket, sequenceNumber,
				packetNumber, nextPacketNumber, deviceId );
	}

	/***
	 * @param sequenceNumber The current sequence number
	 * @param resultCode The Result Code
	 * @param fileType The File Type
	 * @param deviceId The Device Id
	 * 
	 * @return returns a Transport End Receipt Packet
	 */
	public static TransportPacket createFileEndReceipt( short sequenceNumber, TransportPacket.ResultCode resultCode,
			byte fileType, Integer deviceId ) {
		return new TransportFileEndReceiptPacket( TransportPacket.PacketType.EndReceiptPacket, sequenceNumber,
				resultCode, fileType, deviceId );
	}

	/***
	 * @param sequenceNumber  The current sequence number
	 * @param deviceId  The Device Id
	 * 
	 * @return returns a Transport Fix Data Receipt Packet
	 */
	public static TransportPacket createFixDataReceipt( short sequenceNumber, Integer deviceId ) {
		return new TransportFixReceiptPacket( TransportPacket.PacketType.FixReceiptPacket, sequenceNumber, deviceId );
	}

	/***
	 * @param sequenceNumber  The current sequence number
	 * @param fileType  The File Type
	 * @param packetNumber  The number of data packets that follow
	 * @param deviceId  The Device Id
	 *
	 * @return returns a File Start Packet
	 */
	private static TransportPacket createFileStartPacket( short sequenceNumber, byte fileType, short packetNumber,
			Integer deviceId ) {
		return new TransportFileStartPacket( TransportPacket.PacketType.StartPacket, sequenceNumber, fileType,
				packetNumber, deviceId );
	}

	/***
	 * @param sequenceNumber  The current sequence number
	 * @param packetNumber  The current packet number
	 * @param dataLength  The length of data
	 * @param filetype  The file type
	 * @param fileData  The file data
	 * @param deviceId  The Device Id
	 *
	 * @return returns a File Data Packet
	 */
	private static TransportPacket createFileDataPacket( short sequenceNumber, short packetNumber, short dataLength,
			byte filetype, byte[] fileData, Integer deviceId ) {
		return new TransportFileDataPacket( TransportPacket.PacketType.DataPacket, sequenceNumber, packetNumber,
				dataLength, filetype, fileData, deviceId );
	}

	/***
	 * @param sequenceNumber  The current sequence number
	 * @param crc  The check sum
	 * @param deviceId  The Device Id
	 * 
	 * @return returns a File End Packet
	 */
	private static TransportPacket createFileEndPacket( short sequenceNumber, int crc, Integer deviceId ) {
		return new TransportFileEndPacket( TransportPacket.PacketType.EndPakcet, sequenceNumber, crc, deviceId );
	}

	/***
	 * @param sequenceNumber  The current sequence number
	 * @param data  The data to be wrapped
	 * @param deviceId  The Device Id
	 * 
	 * @return returns a Fix Packet
	 */
	private static TransportPacket createFixDataPacket( short sequenceNumber, byte[] data, Integer deviceId ) {
		return new TransportFixPacket( TransportPacket.PacketType.FixPacket, sequenceNumber, data, deviceId );
	}

}
