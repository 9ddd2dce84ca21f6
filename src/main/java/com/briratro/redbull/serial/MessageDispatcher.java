package com.briratro.redbull.serial;

import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportFileDataPacket;
import com.briratro.redbull.serial.transport.TransportFileDataReceiptPacket;
import com.briratro.redbull.serial.transport.TransportFileEndPacket;
import com.briratro.redbull.serial.transport.TransportFileEndReceiptPacket;
import com.briratro.redbull.serial.transport.TransportFileStartPacket;
import com.briratro.redbull.serial.transport.TransportFileStartReceiptPacket;
import com.briratro.redbull.serial.transport.TransportFixPacket;
import com.briratro.redbull.serial.transport.TransportPacket;
import com.briratro.redbull.serial.transport.TransportPacket.PacketType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Message Dispatcher is the primary class responsible for file transfers.
 * It provides the protocol implementation to send and receive transport packets
 *  
 */
public class MessageDispatcher {
	
	/**
	 * The state of a file transfer 
	 * This is modelled after Asynchronous Programming Design pattern
	 * in which the state is used to maintain asynchronous operations with small pieces logic
	 * The state is updated by getting response from external process, and next step is sent 
	 * by changing the state property.
	 */
	enum FileSendingState {
		Unknown,
		SendFixPacket,
		WaitingForFixPacketReceipt,
		SendStartPacket,
		WaitingForStartReceipt,
		SendNextDataPacket,
		WaitingForDataReceipt,
		SendEndPacket,
		WaitingForEndReceipt,
	}
	
	/**
	 * NextPacketID is the next data packet ID expected or to be sent. NumberOfPackets counts data
	 * packets only.
	 */
	class FileTransferInfo
	{
		public short NextPacketID; 
		public short NumberOfPackets; 
	}
	
	/**
	 * One instance covers one application packet. A value of null in outgoingFile means no send is
	 * in progress.
	 */
	class OutgoingFileTransfer extends FileTransferInfo
	{
		public int LastSentSQ;
		public FileSendingState State;
		public Timer ActiveTimeout; 
		public int ActiveRetryCount;

		OutgoingFileTransfer()
		{
			State = FileSendingState.Unknown;
			ActiveTimeout = null;
			ActiveRetryCount = 0;		
		}
	}
	
	/**
	 * The incoming file (if any) 
	 */
	private FileTransferInfo incomingFile = null;
	
	
	/**
	 * The outgoing file (if any)
	 */
	private OutgoingFileTransfer outgoingFile = null;
	
	/**
	 * Max retry count 
	 */
	private final int MaxSendingRetries = 3;
	
	/**
	 * The list of packets to send
	 */
	private List<TransportPacket> outgoingTransportPackets = new ArrayList<TransportPacket>();
	
	/**
	 * The list of packets recieved
	 */
	private List<TransportPacket> incomingTransportPackets = new ArrayList<TransportPacket>();
	
	/**
	 * the list of packet acks to send
	 */
	private Queue<TransportPacket> outgoingTransportAcks = new LinkedList<TransportPacket>();
	
	
	/**
	 * The VTU ESN of the device
	 */
	private Integer vtuEsn = null;
	
	/**
	 * The timeout used to track delays between request and responde in seconds
	 */
	private long messageSendingTimeoutSeconds = 120;
	
	/**
	 * The current SQ
	 */
	private short sequenceNumber = 1;
	
	/**
	 * The dispatcher will notified by message dispatcher
	 */
	private SerialDispatchService serviceDispatcher = null;
	
	/**
	 * Constructor
	 * @param serviceDispatcher The dispatch to be notified
	 */
	public MessageDispatcher(SerialDispatchService serviceDispatcher)
	{
		this.serviceDispatcher = serviceDispatcher;
	}

	/**
	 * Gets a value indicating whether this instance is busy.
	 *
	 * @return true if this instance is busy; otherwise, false.
	 */
	public boolean isBusy() {
		boolean isBusy = false;
		synchronized(this)
		{
			// Queued acks also count as busy, even when no transfer is in progress either way.
			isBusy = (incomingFile != null || outgoingFile != null || hasOutgoingTranportAcksToSend());

		}	
		return isBusy;
	}
	
	//get a value indicating whether this instance has anything to send
	public boolean hasAnythingToSend()
	{
		boolean hasAnythingToSend = false;
		synchronized(this)
		{
			hasAnythingToSend = hasOutgoingTranportAcksToSend() || hasOutgoingTranportPacketsToSend();
		}
		return hasAnythingToSend;
	}

	/**
	 * Sends this instance.
	 *
	 * @return true if a packet is sent. 
	 */
	public boolean doSend()
	{
		boolean hasDoneSomething = false;
		synchronized(this)
		{
			// prioritize sending pending transport ack packets.
			hasDoneSomething = sendPendingTransportAckPackets();
			// else, do we have any packets to send?
			if (!hasDoneSomething)
			{
				hasDoneSomething = sendPendingTransportPackets();
			}
		}
		return hasDoneSomething;
	}

	/**
	 * Sends the application packet.
	 * A handler to send single application packet
	 *
	 * @param applicationPacket The packet.
	* @param vtuEsn The VTU ESN.
	 */
	public void sendApplicationPacket(ApplicationPacket applicationPacket, int vtuEsn)
	{
		synchronized(this)
		{
			// Any packets still queued from an earlier send are dropped. Only the latest
			// application packet is transmitted.
			outgoingTransportPackets.clear();
			this.vtuEsn = vtuEsn;
			List<TransportPacket> transportPackets = TransportCoder.encodePacket(applicationPacket.toByteArray(), sequenceNumber, this.vtuEsn);

			outgoingTransportPackets.addAll(transportPackets);
			// The sequence number advances by the number of encoded packets, so the next message
			// starts after the last number used here.
			rollSQ(transportPackets.size());

			outgoingFile = new OutgoingFileTransfer();
			// Two or fewer encoded packets are sent as a single fix packet taken from index 0.
			// Anything longer runs the start, data and end handshake.
			if (outgoingTransportPackets.size() > 2) {
				// The encoder's first and last packets are start and end, so they are left out of
				// the data count. For example, 5 encoded packets give NumberOfPackets 3, with data
				// IDs 0 to 2.
				outgoingFile.NumberOfPackets = (short) (outgoingTransportPackets.size() - 2); // the first and last packets in the outgoing list are start & end. Do not include them in this count.
				outgoingFile.State = FileSendingState.SendStartPacket;
				outgoingFile.NextPacketID = 0;
			} else {
				outgoingFile.State = FileSendingState.SendFixPacket;
			}
		}
	}

	/**
	 * Handles the transport packet.
	 * receive and process the transport packets
	 *
	 * @param transportPacket The transport packet.
	 * @return the application packet
	 */
	public ApplicationPacket handleIncomingTransportPacket(TransportPacket transportPacket)
	{
		ApplicationPacket applicationPacket = null;
		synchronized(this)
		{
			// Only fix and end packets can produce an application packet. Every other type returns
			// null.
			if (transportPacket.getPacketType() == PacketType.FixPacket )
			{
				// from client, received the fixed packet. Handle the incoming fixed packet.
				applicationPacket = handleFixedPacket((TransportFixPacket)transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.FixReceiptPacket)
			{
				// received the GPS fixed packet's response;
				handleFixedPacketResponse(transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.StartPacket)
			{
				// first packet of the stream.
				handleFileStartPacket((TransportFileStartPacket)transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.StartReceiptPacket)
			{
				// received the start-packet response;
				handleFileStartPacketResponse((TransportFileStartReceiptPacket)transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.DataPacket)
			{
				// one of the data packets
				handleFileDataPacket((TransportFileDataPacket)transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.DataReceiptPacket)
			{
				// received the data packet's response;
				handleFileDataPacketResponse((TransportFileDataReceiptPacket)transportPacket);
			}
			else if(transportPacket.getPacketType() == PacketType.EndPakcet)
			{
				// end of the incoming data packet stream.
				applicationPacket = handleFileEndPacket((TransportFileEndPacket)transportPacket);
			}
			else if (transportPacket.getPacketType() == PacketType.EndReceiptPacket)
			{
				// received the end-packet response;
				handleFileEndPacketResponse((TransportFileEndReceiptPacket)transportPacket);
			}
		}
		return applicationPacket;
	}
	
	/**
	 * if there has any transport packet to send returns true.
	 * 
	 * @return true if it has any outgoing TPs.
	 */
	private boolean hasOutgoingTranportPacketsToSend()
	 {
		boolean hasSomething = false;

		  if (outgoingTransportPackets.size() > 0)
		   {
			    hasSomething = true;
		   }

		  return hasSomething;
	}
	
	
	/**
	 * Returns true if there has to be send a single transport.
	 *
	 * @return true if it has any outgoing acks.
	 */
	private boolean hasOutgoingTranportAcksToSend()
	{
		boolean hasSomething = false;

		if (outgoingTransportAcks.size() > 0)
		{
			hasSomething = true;
		}

		return hasSomething;
	}
	
	/**
	 * Sends the outgoing transport packet.
	 *
	 * @return true if a packet is sent.
	 */
	private boolean sendPendingTransportPackets()
	{
		boolean sentSomething = false;
		// we have a packet to send. is there any file transfer already in progress?
		if (outgoingTransportPackets.size() > 0) {
			sendTransportPacket();
			sentSomething = true;
		}
		return sentSomething;
	}

	/**
	 * Adds the sending timeout.
	 */
	private void addSendingTimeout()
	{
		// we need to wait for maximum a few minutes. after that we'll assume the sending failed.
		if (outgoingFile != null) {
			Timer timeout = new Timer();
			// The delay is given in milliseconds: 120 s * 1000 = 120000 ms. Each send creates its
			// own Timer.
			timeout.schedule(new MessageSendingTimeoutTask(), messageSendingTimeoutSeconds * 1000);
			outgoingFile.ActiveTimeout = timeout;
		}
	}

	/**
	 * Removes the sending timeout if any.
	 */
	private void removeSendingTimeout()
	{
		if (outgoingFile != null && outgoingFile.ActiveTimeout != null) {
			outgoingFile.ActiveTimeout.cancel();
			outgoingFile.ActiveTimeout = null;
			// A matching receipt resets the retry count, so the retry limit applies per packet,
			// not per file.
			outgoingFile.ActiveRetryCount = 0;
		}
	}

	/**
	 * Sends the transport packet.
	 */
	private void sendTransportPacket() {
		if (outgoingFile != null) {
			TransportPacket packetToSend = null;

			// single packet send
			if (outgoingFile.State == FileSendingState.SendFixPacket) 
			{
				packetToSend = outgoingTransportPackets.get(0);
				serviceDispatcher.sendTransportPacket(packetToSend);

				outgoingFile.State = FileSendingState.WaitingForFixPacketReceipt;
				addSendingTimeout();
			}
			
			//mutiple packet send 
			// sending inital data packet
			else if (outgoingFile.State == FileSendingState.SendStartPacket) 
			{
				packetToSend = outgoingTransportPackets.get(0);
				serviceDispatcher.sendTransportPacket(packetToSend);

				outgoingFile.State = FileSendingState.WaitingForStartReceipt;
				addSendingTimeout();
			}
			// sening next data packet
			else if (outgoingFile.State == FileSendingState.SendNextDataPacket) 
			{
				// Data packet ID k lives at list index k + 1, because index 0 holds the start
				// packet.
				packetToSend = outgoingTransportPackets.get(outgoingFile.NextPacketID + 1);
				serviceDispatcher.sendTransportPacket(packetToSend);

				outgoingFile.State = FileSendingState.WaitingForDataReceipt;
				addSendingTimeout();
			}
			//sending last data packet
			else if (outgoingFile.State == FileSendingState.SendEndPacket) 
			{
				// The end packet is always the last entry in the list.
				packetToSend = outgoingTransportPackets.get(outgoingTransportPackets.size() - 1);
				serviceDispatcher.sendTransportPacket(packetToSend);

				outgoingFile.State = FileSendingState.WaitingForEndReceipt;
				addSendingTimeout();
			}

			if (packetToSend != null) {
				// The receipt handlers compare their sequence number against this value. A receipt
				// carrying any other number is treated as stale and ignored.
				outgoingFile.LastSentSQ = packetToSend.getSequenceNumber();
			}
		}
	}

	/**
	 * Sends the pending transport ack packets.
	 *
	 * @return true if sent something.
	 */
	private boolean sendPendingTransportAckPackets()
	{
		boolean sentSomething = false;

		if (outgoingTransportAcks.size() > 0) {
			serviceDispatcher.sendTransportPacket(outgoingTransportAcks.poll());
			sentSomething = true;
		}

		return sentSomething;
	}

	/**
	 * Rolls the sq.
	 *
	 * @param count The count.
	 */
	private void rollSQ(int count)
	{
		// Numbers stay in 1..9999 and wrap to 1, never 0. For example, 9998 + 3 = 10001 wraps to
		// 1. The wrap ignores the overshoot rather than carrying it.
		sequenceNumber += count;
		if (sequenceNumber > 9999) {
			sequenceNumber = 1;
		}
	}

	/**
	 * Handles the fixed packet.
	 *
	 * @param transportPacket The transport packet.
	 * @return the application packet.
	 */
	private ApplicationPacket handleFixedPacket(TransportFixPacket transportPacket)
	{
		// The receipt echoes the fix packet's own sequence number, and vtuEsn stays null until the
		// first sendApplicationPacket call.
		outgoingTransportAcks.add(TransportCoder.createFixDataReceipt(transportPacket.getSequenceNumber(), vtuEsn));

		return ApplicationCoder.decode(transportPacket.getFixData());
	}

	/**
	 * Handles the file start packet.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFileStartPacket(TransportFileStartPacket transportPacket)
	{
		log("[File start] Number of expected packets : " + transportPacket.getPacketCount());

		// TODO actually handle the consequences of attempting to send a file while another was still in progress.
		incomingFile = new FileTransferInfo();
		incomingFile.NumberOfPackets = transportPacket.getPacketCount();
		incomingFile.NextPacketID = 0;

		incomingTransportPackets.clear();
		incomingTransportPackets.add(transportPacket);

		outgoingTransportAcks.add(TransportCoder.createFileStartReceipt(transportPacket.getSequenceNumber(), TransportPacket.ResultCode.Success, (byte)0, this.vtuEsn));
	}

	/**
	 * Handles the file data packet.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFileDataPacket(TransportFileDataPacket transportPacket)
	{
		// The default of -1 goes back to the sender when no transfer is open, and the sender
		// treats it as a signal to restart.
		short nextPacketNumber = -1;

		// TODO this implementation is rather naive and should be better tracking on the file (ID, CRC, etc).
		log("[FileDataPacket] PacketNumber [" + transportPacket.getPacketNumber() + "]");
		if (incomingFile != null) {
			// Only the next expected ID is stored. Repeats and gaps are not stored, and the ack
			// carries the ID we still expect, which makes the sender go back.
			if (incomingFile.NextPacketID == transportPacket.getPacketNumber()) {
				// fine. continue the processing. 
				// increment the next expected packet number.
				incomingTransportPackets.add(transportPacket);
				nextPacketNumber = (short) (transportPacket.getPacketNumber() + 1);
				incomingFile.NextPacketID = nextPacketNumber;

				log("[File data] Received file data : " + transportPacket.getPacketNumber() + "/" + incomingFile.NumberOfPackets);
			} else {
				// this packet is not the one that we were expecting. just ignore the packet.
				// we'll just reply with the packet ID, but next expected packet ID that we have.
				nextPacketNumber = incomingFile.NextPacketID;

				log("Ignoring FileDataPacket because the packet ID is " + transportPacket.getPacketNumber() + ",but expecting " + incomingFile.NextPacketID);
			}
		} else {
			// we got a data packet before start packet. just ignore the packet.
			log("Ignoring FileDataPacket beacuse there is no file transfer in progress");
		}

		// An ack is queued for every data packet, whether it was stored or ignored.
		outgoingTransportAcks.add(TransportCoder.createFileDataReceipt(transportPacket.getSequenceNumber(), transportPacket.getPacketNumber(), nextPacketNumber, this.vtuEsn));
	}

	/**
	 * Handles the file end packet.
	 *
	 * @param transportPacket The transport packet.
	 * @return the application packet.
	 */
	private ApplicationPacket handleFileEndPacket(TransportFileEndPacket transportPacket)
	{
		byte[] appPayload = null;
		TransportPacket.ResultCode resultCode = TransportPacket.ResultCode.Success;

		log("[FileEndPacket] CRC [" + transportPacket.getCrc() + "]");

		if (incomingFile != null) {
			// All data has arrived when the next expected ID equals the count. For example, 3
			// packets with IDs 0..2 leave NextPacketID at 3.
			if (incomingFile.NextPacketID == incomingFile.NumberOfPackets) {
				// the CRC in the last packet already suggests if all the packets have been transmitted correctly.
				// but will this be useful? we have the answer only when the full application packet has been concatenated.

				incomingTransportPackets.add(transportPacket);
				// convert this transport packet stream to an application packet.
				// A merge that fails is reported as CRCError, and no application packet is returned.
				try {
					appPayload = TransportCoder.mergePacket(incomingTransportPackets);
				} catch (IllegalArgumentException e) {
					log("[FileEndPacket] " + e.getMessage());
					resultCode = TransportPacket.ResultCode.CRCError;
				}
			} else {
				// A short packet count is reported to the sender as CRCError.
				resultCode = TransportPacket.ResultCode.CRCError;
				// we didn't receive enough packets?
				log("Ignoring FileEndPacket beacuse number of received data packets is less than expected");
			}

			// reset the state for the next session.
			incomingFile = null;
			incomingTransportPackets.clear();
		} else {
			resultCode = TransportPacket.ResultCode.NoTransferInProgress;
			log("Ignoring FileEndPacket beacuse there is no file transfer in progress");
		}

		outgoingTransportAcks.add(TransportCoder.createFileEndReceipt(transportPacket.getSequenceNumber(), resultCode, (byte)0, this.vtuEsn));

		// Decoded once the receipt is queued and the transfer state reset, so a payload that
		// does not decode leaves the dispatcher ready for the next file.
		return appPayload == null ? null : ApplicationCoder.decode(appPayload);
	}

	/**
	 * Handles the fixed packet response.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFixedPacketResponse(TransportPacket transportPacket)
	{
		if (outgoingFile != null && outgoingFile.State == FileSendingState.WaitingForFixPacketReceipt) {
			// this is for the fix packet. success.
			// verify the sequence number of the response.

			if (outgoingFile.LastSentSQ == transportPacket.getSequenceNumber()) {
				// still the same packet. success.
				removeSendingTimeout();

				log("[FixedPacketResponse] Packet transfered successfully.");
				outgoingFile = null;
				outgoingTransportPackets.clear();
			} else {
				// most probably a retrial.
				 // ingore
				log("[FixedPacketResponse] Ignoring invalid packet since Sequence Number is not what we expected");
			}
		} else {
			// maybe the transfer timed out or was cancelled?
			log("[FixedPacketResponse] Ignoring invalid packet since there is not active file being sent / not expecting for this packet");
		}
	}

	/**
	 * Handles the file start packet response.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFileStartPacketResponse(TransportFileStartReceiptPacket transportPacket)
	{
		log("[FileStartPacketResponse] ResultCode [" + transportPacket.getResultCode() + "]");

		if (outgoingFile != null && outgoingFile.State == FileSendingState.WaitingForStartReceipt) {
			// this is for the start packet
			// verify the sequence number of the response.
			if (outgoingFile.LastSentSQ == transportPacket.getSequenceNumber()) {
				// still the same packet. success.
				removeSendingTimeout();
				// A failed start result sends the start packet again. It does not abandon the
				// transfer.
				if (transportPacket.getResultCode() == TransportPacket.ResultCode.Success) {
					outgoingFile.State = FileSendingState.SendNextDataPacket;
					outgoingFile.NextPacketID = 0;
				} else {
					// file start failed.
					// TODO probably requires more attention.
					// should stop the sending completely (and retry the whole operation) OR restart the file sending. For now the start packet is sent again.

					log("Error result code [" + transportPacket.getResultCode() + "] in File start response. Starting over again.");
					outgoingFile.State = FileSendingState.SendStartPacket;
				}
			} else {
				// most probably a retrial.
				 // ingore
				log("[FileStartPacketResponse] Ignoring invalid packet since Sequence Number is not what we expected");
			}
		} else {
			// maybe the transfer timed out or was cancelled?
			log("[FileStartPacketResponse] Ignoring invalid packet since there is not active file being sent / not expecting for this packet");
		}
	}

	/**
	 * Handles the file data packet response.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFileDataPacketResponse(TransportFileDataReceiptPacket transportPacket)
	{
		log("[FileDataPacketResponse] PacketNumber [" + transportPacket.getPacketNumber() + "], NextPacketNumber [" + transportPacket.getNextPacketNumber() + "]");

		// very tricky. this response packet could acknowledge the last packet sent or request a previously sent packet.
		// it is easier to track the packet IDs, since we just add them auto-increment.
		// be careful of the 0 index though.
		if (outgoingFile != null && outgoingFile.State == FileSendingState.WaitingForDataReceipt) {
			// this is for a data packet.
			// verify the sequence number of the response.
			if (outgoingFile.LastSentSQ == transportPacket.getSequenceNumber()) {
				// still the same packet. success.
				removeSendingTimeout();

				// in the received packet, the packet Number points to the packet ID that we sent last,
				// and the next packet number is the packet ID the receiver expects next.
				// so the overall formula for success is NextPacketNumber = PacketNumber + 1.

				// however, if something has failed, next packet might end up being smaller. in that case we go back to the requested packet.
				if (transportPacket.getNextPacketNumber() == -1)
				{
					// received an invalid next packet ID. resend the whole file again.
					log("[FileDataPacketResponse] Invalid NextPacket Number. Starting over again.");
					outgoingFile.State = FileSendingState.SendStartPacket;
					outgoingFile.NextPacketID = 0;
				} else if (transportPacket.getPacketNumber() != outgoingFile.NextPacketID)
				{
					// either failed sending unacked data packet or a timeout.
					// just resend the data packet.
					log("[FileDataPacketResponse] Received packet ID does not match the ID of last sent packet. Resending the data packet.");
					outgoingFile.State = FileSendingState.SendNextDataPacket;
				} else if (transportPacket.getPacketNumber() == transportPacket.getNextPacketNumber()) {
					// this is probably a re-transmission. just resend the data packet.
					// it will generate the same response as what was originally received by the server.
					
					log("[FileDataPacketResponse] NextPacket Number same as PacketNumber. Resending the data packet.");
					outgoingFile.State = FileSendingState.SendNextDataPacket;
				} else if (transportPacket.getNextPacketNumber() < transportPacket.getPacketNumber()) {
					// server missed some packet. it looks like the server has lost those packets. 
					// send again from the next packet requested.
					
					log("[FileDataPacketResponse] NextPacket Number less than PacketNumber. Going back to the requested packet .");
					outgoingFile.State = FileSendingState.SendNextDataPacket;
					outgoingFile.NextPacketID = transportPacket.getNextPacketNumber();
				} else if (transportPacket.getNextPacketNumber() == transportPacket.getPacketNumber() + 1) {
					// looks like this is the acknowledgement for the sent packet.
					if (transportPacket.getNextPacketNumber() == outgoingFile.NumberOfPackets) {
						// this is the last data packet from the list. send the end data packet.
						// if this is a successful response, all the data packets have been sent correctly and the server is happy.
						// let's finish by telling the server that it's the end.
						
						log("[FileDataPacketResponse] Got acknowledgement for the last packet in the list. Sending file end.");
						outgoingFile.State = FileSendingState.SendEndPacket;
					} else {
						// server got the data packet. continue sending the next.
						
						log("[FileDataPacketResponse] Got acknowledgement for the last sent packet. Sending next packet.");
						outgoingFile.State = FileSendingState.SendNextDataPacket;
						outgoingFile.NextPacketID = transportPacket.getNextPacketNumber();
					}
				}
				else 
				{
					// just a precaution. we should never come here.
					
					log("[FileDataPacketResponse] NextPacket Number greater than the next packet number we . Going back to the requested packet .");

				}
			} else {
				// most probably a retrial.
				 // ingore
				log("[FileDataPacketResponse] Ignoring invalid packet since Sequence Number is not what we expected");
			}
		} else {
			// maybe the transfer timed out or was cancelled?
			log("[FileDataPacketResponse] Ignoring invalid packet since there is not active file being sent / not expecting for this packet");
		}
	}


	/**
	 * Handles the file end packet response.
	 *
	 * @param transportPacket The transport packet.
	 */
	private void handleFileEndPacketResponse(TransportFileEndReceiptPacket transportPacket)
	{
		log("[FileEndPacketResponse] ResultCode [" + transportPacket.getResultCode() + "]");

		if (outgoingFile != null && outgoingFile.State == FileSendingState.WaitingForEndReceipt) {
			// this is for the end packet.
			// verify the sequence number of the response.
			if (outgoingFile.LastSentSQ == transportPacket.getSequenceNumber()) {
				// still the same packet. success.
				removeSendingTimeout();
				// Only a Success end receipt finishes the transfer. Any other result replays the
				// start, data and end sequence from ID 0.
				if (transportPacket.getResultCode() == TransportPacket.ResultCode.Success) {
					// TODO: Does this actually guarantee that there are no missing data packets or corrupt of packets?
					// since the server would've sent a negative receipt in such case. It is not acceptable to re-initiate a full file from here?
					// or let alone, just resend the end packet?
					log("[FileEndPacketResponse] File transfer successfully completed.");
					outgoingFile = null;
					outgoingTransportPackets.clear();

				} else {
					// file transfer error. let's start over again.
					// TODO probably requires more attention.
					// should stop the sending completely (and retry the whole operation)
					// OR restart the file sending. For now. just do the full start-data-end send again.
					log("[FileEndPacketResponse] Error occured in file transfer. Starting over again.");
					outgoingFile.State = FileSendingState.SendStartPacket;
					outgoingFile.NextPacketID = 0;
				}
			} else {
				// most probably a retrial.
				 // ingore
				log("[FileEndPacketResponse] Ignoring invalid packet since Sequence Number is not what we expected");
			}
		} else {
			// maybe the transfer timed out or was cancelled?
			log("[FileEndPacketResponse] Ignoring invalid packet since there is not active file being sent / not expecting for this packet");
		}
	}

	/**
	 * Logs the specified log.
	 */
	public void log(String log) {
		serviceDispatcher.log(log);
	}

	
	// a timer timeout task.
	/**
	 * The Class MessageSendingTimeoutTask.
	 */
	class MessageSendingTimeoutTask extends TimerTask
	{

		/* (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			synchronized(MessageDispatcher.this)
			{
				if (outgoingFile != null)
				{

					// The count rises once per timeout. With MaxSendingRetries 3, the first and
					// second timeouts resend the same packet and the third abandons the transfer.
					outgoingFile.ActiveRetryCount++;
					log("[Timeout] ActiveRetryCount : " + outgoingFile.ActiveRetryCount);
					if (outgoingFile.ActiveRetryCount < MaxSendingRetries)
					{
						// Each waiting state falls back to its matching send state. The next
						// doSend then resends the same packet without advancing NextPacketID.
						if (outgoingFile.State == FileSendingState.WaitingForFixPacketReceipt)
						{
							outgoingFile.State = FileSendingState.SendFixPacket;
						}
						else if (outgoingFile.State == FileSendingState.WaitingForStartReceipt)
						{
							outgoingFile.State = FileSendingState.SendStartPacket;
						}
						else if (outgoingFile.State == FileSendingState.WaitingForDataReceipt)
						{
							// then this packet has missed the train.
							// resend the same data packet.
							outgoingFile.State = FileSendingState.SendNextDataPacket;
						}
						else if (outgoingFile.State == FileSendingState.WaitingForEndReceipt)
						{
							outgoingFile.State = FileSendingState.SendEndPacket;
						}
					}
					else
					{
						log( "**** [OutOfRetries]  cancelling the outgoing data transfer !");
						outgoingFile = null;
						outgoingTransportPackets.clear();
						// Only this out-of-retries path and the cancel methods report a sending
						// timeout to the service.
						serviceDispatcher.messageSendingTimeout();
					}
				}
			}
		}
	}

	/**
	 * Cancel the sending login request.
	 */
	public void cancelLoginRequest()
	{
		// This runs without taking the dispatcher lock and leaves any pending timer in place.
		outgoingFile = null;
		outgoingTransportPackets.clear();
		serviceDispatcher.messageSendingTimeout();
	}

	/**
	 * Cancels the config request.
	 */
	public void cancelConfigRequest()
	{
		outgoingFile = null;
		outgoingTransportPackets.clear();
		serviceDispatcher.messageSendingTimeout();
	}

	/**
	 * Resets the state.
	 */
	public void resetState()
	{
		// Queued acks are kept, so isBusy can still report true after a reset.
		incomingFile = null;
		incomingTransportPackets.clear();

		outgoingFile = null;
		outgoingTransportPackets.clear();
	}
}
