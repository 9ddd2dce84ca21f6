/*
 * Runs an Android service whose worker thread drives a one-request-at-a-time exchange of
 * application packets with a Bluetooth box. Bytes from the box arrive through a BoxConnector
 * callback. They are decoded into transport packets, and MessageDispatcher turns those into
 * application packets, which go into a locked queue. About every 100 ms the worker calls doNext.
 * It gives priority to pending dispatcher sends, then to one queued incoming packet, then to one
 * new outgoing request from SerialManager. The state field records which response is awaited, and
 * a ten-minute Timer resets everything if that response never arrives.
 */
package com.briratro.redbull.serial.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.bluetooth.IBoxConnector;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.serial.ConfigItemQueue;
import com.briratro.redbull.serial.LoginItemQueue;
import com.briratro.redbull.serial.MessageDispatcher;
import com.briratro.redbull.serial.SerialManager;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.application.ApplicationPacket.ApplicationPacketType;
import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportPacket;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/** Run the serial connection logic to dispatch Serial messages
 * to the right location.
 */

public class SerialDispatchService extends Service {
	/**
	 * The single worker thread; startThread and stopThread guard it under the service lock, and a
	 * null value means a new thread may be created.
	 */
	protected Thread thread = null;
	protected FMLogger logger = null;
	// the Message queue manager
	private MessageDispatcher messageDispatcher = null;
	// the incoming application packets
	private Queue<ApplicationPacket> incomingApplicationPackets = new LinkedList<ApplicationPacket>();
    IBinder binder = new SerialBinder();

	/**
	 * Timer for the request currently awaiting a response, or null when none is armed; it is
	 * replaced on each send and cancelled when the matching response arrives.
	 */
	public Timer activeTimeout = null;
    /**
     * Names the response the worker is waiting for; processOutgoingAppPackets sends a new request
     * only while this is None, so at most one request is outstanding.
     */
    public ApplicationPackageSendingState state = ApplicationPackageSendingState.None;

    private IBoxConnector boxConnector;

    @Override
	public void onCreate() {
		super.onCreate();
		logger = FMLogger.getInstance();
        // Clears any waiting flag held in SerialQueueManager's static state before the dispatcher
        // and listener are set up.
        SerialQueueManager.setWaitingForSerialResponse(false);
		messageDispatcher = new MessageDispatcher(this);
        boxConnector = BoxConnector.getInstance();
        // Registered here rather than in the worker, so packets that arrive before onStart are
        // still decoded and queued.
        boxConnector.setOnTransportPackageListener(transportPackageListener);

	}

	/**
	 * Runs on the connector's delivery thread; it only decodes and enqueues, and leaves state
	 * handling to the worker thread.
	 */
	BoxConnector.TransportPackageListener transportPackageListener = new BoxConnector.TransportPackageListener() {
		@Override
		public void onTransportPackageArrived(byte[] data) {
			TransportPacket packet;
			try {
				// A packet that decodes to null is skipped; a decode that throws
				// IllegalArgumentException is logged as a checksum failure and dropped.
				packet = TransportCoder.decodePacket(data);
				if (packet != null) {
					log(" [IN] [" + packet.getPacketType() + "] [SQ:" + (int) packet.getSequenceNumber() + "]");
					// Only a non-null result from the dispatcher is queued, so transport packets
					// that yield no application packet add nothing.
					final ApplicationPacket applicationPacket = messageDispatcher.handleIncomingTransportPacket(packet);
					if (applicationPacket != null) {
						synchronized (incomingApplicationPackets) {
							incomingApplicationPackets.add(applicationPacket);
						}
					}
				}
			} catch (IllegalArgumentException e) {
				logger.info("Failed to construct packet due to invalid checksum");
			} catch (Exception e) {
				logger.error("Exception caught", e);
			}
		}
	};

    // Sends a transport packet to the connected box
	public void sendTransportPacket(TransportPacket packet) {
        // The packet is written to the box first and logged afterwards, so a send that throws is
        // never logged as OUT.
        boxConnector.sendSerailData(packet.toByteArray());
		log(" [OUT] [" + packet.getPacketType() + "] [SQ:" + (int) packet.getSequenceNumber() + "]");
	}

	/** Run the thread here */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Repeated start requests reuse the running worker, because startThread creates a thread
		// only when the field is null.
		startThread();
	}
	
	/** Logic to kill the thread on exit */
	public void onDestroy() {
		super.onDestroy();
		Log.v("SerialDispatchService", "SerialDispatchService has been destroyed");
		// Interrupting the worker wakes it from its sleep, and the resulting InterruptedException
		// ends the loop.
		stopThread();
	}
	
	/** Start the thread */
	private synchronized void startThread() {
		if (this.thread == null) {
			this.thread = new Thread(runner);
			this.thread.start();
			logger.info("Creating new thread");
		} else {
			logger.info("Thread still running");
		}
	}
	
	/** Stop the thread */
	private synchronized void stopThread() {
		if (this.thread != null) {
			// The field is cleared before interrupting, so a later startThread can create a fresh
			// worker while the old one winds down.
			Thread alias = this.thread;
			this.thread = null;
			alias.interrupt();
		}
	}

	/** The runnable that lives inside the thread */
	private Runnable runner = new Runnable() {
		@Override
		public void run() {
			int count = 0;
			try {
				while (true) {
					try {
						// Add some amount of time to sleep here and read from the queues
						if (50 == count++) {
							count = 0;
						}
						
						// Any box state other than 2 asks the system to stop the service without
						// calling doNext or sleeping. The loop itself ends only through an
						// interrupt or a caught exception.
						if(2 != boxConnector.getBoxState()) {
							stopSelf();
						} else {
							doNext();
							Thread.sleep(100);
						}
						
						// Catches an interrupt that arrives outside the sleep, because the sleep
						// turns an interrupt into InterruptedException only while it is blocked.
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
					} 
					catch (IllegalArgumentException iae) {
						logger.error("SerialDispatchService: Illegal Argument Exception", iae);
						break;
					} 
					catch (InterruptedException e) {
						logger.info("Service Interrupted ");
						break;
					} 
					catch (Exception e) {
						logger.error("Unknown Exception caught", e);
						break;
					}
				}
			} finally {
				// Every exit from the loop, including uncaught errors, stops the service.
				stopSelf();
			}
		}
	};
	
	/**
	 * Performs at most one action per tick, in priority order. Pending dispatcher sends come
	 * first. Nothing else runs while the dispatcher is busy. Then one incoming packet is handled,
	 * and then, only if the box connector is idle, one new outgoing request. For example, if
	 * doSend returns false and isBusy is false but the incoming queue is empty, the method goes on
	 * to check the connector before sending.
	 */
	public void doNext() {
		if (!messageDispatcher.doSend()) {
			if (!messageDispatcher.isBusy()) {
				if (processIncomingAppPackets()){
					return;
				}
			} else {
				return;
			}
		} else {
			return;
		}

        if (boxConnector.isBusy()) {
            return;
        }

        if (processOutgoingAppPackets()) {
			return;
		}
	}

	/**
	 * Polls one packet under the queue lock and, if it matches the awaited response type, hands it
	 * to SerialManager with the co-driver flag implied by the state. It then returns state to None
	 * and cancels the timeout. A packet that does not match is logged and dropped, and the state
	 * is unchanged. The method returns true whenever a packet was taken, matched or not.
	 */
	private boolean processIncomingAppPackets() {
		boolean processedSomething = false;
		synchronized (this.incomingApplicationPackets) {
			if (this.incomingApplicationPackets.size() > 0) {
				ApplicationPacket packet = this.incomingApplicationPackets.poll();
				log(" [INCOMING] [" + packet.getApplicationPacketType() + "]");				
				
				// Main-driver and co-driver states share one response type, so the state alone
				// supplies the boolean passed to SerialManager.
				if (this.state == ApplicationPackageSendingState.WaitingForMainDriverLoginResponse && packet.getApplicationPacketType() == ApplicationPacketType.LoginResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				} else if(this.state == ApplicationPackageSendingState.WaitingForCoDriverLoginResponse && packet.getApplicationPacketType() == ApplicationPacketType.LoginResponse){
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), true);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				} 
				else if (this.state == ApplicationPackageSendingState.WaitingForMainDriverConfigResponse && packet.getApplicationPacketType() == ApplicationPacketType.ConfigurationResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				} else if(this.state == ApplicationPackageSendingState.WaitingForCoDriverConfigResponse && packet.getApplicationPacketType() == ApplicationPacketType.ConfigurationResponse){
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), true);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else if (this.state == ApplicationPackageSendingState.WaitingForMainDriverHosStatusChangeDownloadResponse && packet.getApplicationPacketType() == ApplicationPacketType.StatusChangeDownloadResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				} else if(this.state == ApplicationPackageSendingState.WaitingForCoDriverHosStatusChangeDownloadResponse && packet.getApplicationPacketType() == ApplicationPacketType.StatusChangeDownloadResponse){
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), true);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else if (this.state == ApplicationPackageSendingState.WaitingForStatusChangeInsertResponse && packet.getApplicationPacketType() == ApplicationPacketType.StatusChangeInsertResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else if (this.state == ApplicationPackageSendingState.WaitingForInspectionResponse && packet.getApplicationPacketType() == ApplicationPacketType.InspectionInsertResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else if (this.state == ApplicationPackageSendingState.WaitingForInspectionReportDownloadResponse && packet.getApplicationPacketType() == ApplicationPacketType.InspectionDownloadResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else if (this.state == ApplicationPackageSendingState.WaitingForAssignmentInsertResponse && packet.getApplicationPacketType() == ApplicationPacketType.AssignmentInsertResponse) {
					SerialManager.processIncomingApplciationPacket(packet, this.getApplicationContext(), false);
					this.state = ApplicationPackageSendingState.None;
					this.removeSendingTimeout();
				}
				else {
					log("Unexpected incoming application response package: " + packet.getApplicationPacketType());
					log("Expected incoming response: " + this.state);
				}
				processedSomething = true;
			}
			return processedSomething;
		}
	}
	
	/**
	 * Does nothing unless no response is outstanding and the box has a device name. When both
	 * hold, it takes the next packet from SerialManager and sends it through the dispatcher,
	 * tagged with the number parsed from the name. It then moves state to the matching Waiting
	 * value and arms the timeout.
	 */
	private boolean processOutgoingAppPackets() {
		boolean processedSomething = false;
		
		if (this.state == ApplicationPackageSendingState.None) {
            String connectedBoxDeviceName = boxConnector.getBoxDeviceName();
            if(null == connectedBoxDeviceName) {
                return processedSomething;
            }

            // Strips the prefix and parses the rest, for example "GENX_12345" gives 12345; a
            // remainder that is not an integer throws NumberFormatException.
            int utvEsn = Integer.valueOf(connectedBoxDeviceName.replace("GENX_", ""));
			SerialManager.SerialApplicationPacket appPacket = SerialManager.getApplicationPacket(this.getApplicationContext());
			if (appPacket != null && appPacket.getApplicationPacket() != null) {
				log(" [OUTGOING] [" + appPacket.getApplicationPacket().getApplicationPacketType() + "]");
				messageDispatcher.sendApplicationPacket(appPacket.getApplicationPacket(), utvEsn);
				// Request types not listed below are sent but leave state at None with no timer,
				// so the next request can follow on the following tick.
				if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.LoginRequest) {
					if (appPacket.isCoDriver()) { 
						this.state = ApplicationPackageSendingState.WaitingForCoDriverLoginResponse;
					} else {
						this.state = ApplicationPackageSendingState.WaitingForMainDriverLoginResponse;
					}
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.ConfigurationRequest) {
					if (appPacket.isCoDriver()) {
						this.state = ApplicationPackageSendingState.WaitingForCoDriverConfigResponse;
					} else {
						this.state = ApplicationPackageSendingState.WaitingForMainDriverConfigResponse;
					}
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.StatusChangeDownloadRequest) {
					if (appPacket.isCoDriver()) {
						this.state = ApplicationPackageSendingState.WaitingForCoDriverHosStatusChangeDownloadResponse;
					} else {
						this.state = ApplicationPackageSendingState.WaitingForMainDriverHosStatusChangeDownloadResponse;
					}
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.StatusChangeInsertRequest) {
					this.state = ApplicationPackageSendingState.WaitingForStatusChangeInsertResponse;
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.InspectionInsertRequest) {
					this.state = ApplicationPackageSendingState.WaitingForInspectionResponse;
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.InspectionDownloadRequest) {
					this.state = ApplicationPackageSendingState.WaitingForInspectionReportDownloadResponse;
					this.addSendingTimeout();
				}
				else if (appPacket.getApplicationPacket().getApplicationPacketType() == ApplicationPacketType.AssignmentInsertRequest) {
					this.state = ApplicationPackageSendingState.WaitingForAssignmentInsertResponse;
					this.addSendingTimeout();
				}
				else {
					log("Unknown Application Request Package Type: outgoing: " + appPacket.getApplicationPacket().getApplicationPacketType());
				}
				processedSomething = true;
			}
		}
		return processedSomething;
	}

	/**
	 * Schedules handleSendingTimeout 600000 ms (ten minutes) after the send, on the new Timer's
	 * own thread.
	 */
	private void addSendingTimeout() {
		Timer timeout = new Timer();
		timeout.schedule(new ApplicationPacketSendingTimeoutTask(), 600000);
		this.activeTimeout = timeout;
	}
	
	/**
	 * Cancelling the Timer also discards its pending task, so a response that arrives in time
	 * prevents handleSendingTimeout from running.
	 */
	private void removeSendingTimeout() {
		if (this.activeTimeout != null) {
			this.activeTimeout.cancel();
			this.activeTimeout = null;
		}
	}
	
	    // Message Timeout
	    class ApplicationPacketSendingTimeoutTask extends TimerTask {
	    	@Override
	    	public void run() {
	    		handleSendingTimeout();
	    	}
	    }
	    
	    // Current Timeout state
	    public enum ApplicationPackageSendingState {
	    	None,
	    	WaitingForMainDriverLoginResponse,
	    	WaitingForCoDriverLoginResponse,
	    	WaitingForMainDriverConfigResponse,
	    	WaitingForCoDriverConfigResponse,
	    	WaitingForMainDriverHosStatusChangeDownloadResponse,
	    	WaitingForCoDriverHosStatusChangeDownloadResponse,
			WaitingForStatusChangeInsertResponse,
			WaitingForInspectionResponse,
			WaitingForInspectionReportDownloadResponse,
            WaitingForAssignmentInsertResponse
	    }
	    
		/**
		 * Reports the failure that matches the awaited response. Download waits set
		 * SerialQueueManager's re-download flags, login and config waits notify their item queues,
		 * and insert waits go to processApplicationPacketSendingTimeout. Every branch clears the
		 * waiting flag. Afterwards the connector and the dispatcher are reset and state returns to
		 * None, so the next request can be sent.
		 */
		private void handleSendingTimeout() {		
	    	if (this.state == ApplicationPackageSendingState.WaitingForMainDriverHosStatusChangeDownloadResponse) {
	    		SerialQueueManager.mainDriverStatusDownloadRequired = true;
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if(this.state == ApplicationPackageSendingState.WaitingForCoDriverHosStatusChangeDownloadResponse) {
	    		SerialQueueManager.coDriverStatusDownloadRequired = true;
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if(this.state == ApplicationPackageSendingState.WaitingForInspectionReportDownloadResponse) {
			    SerialQueueManager.inspectionDownloadRequired = true;
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if (this.state == ApplicationPackageSendingState.WaitingForMainDriverLoginResponse) {
				FMLogger.getInstance().error("SerialDispatchService.handleSendingTimeout: Driver Login Failure");
				LoginItemQueue.processLoginFailure(false);
                SerialQueueManager.setWaitingForSerialResponse(false);
			} else if(this.state == ApplicationPackageSendingState.WaitingForMainDriverConfigResponse) {
				// Logs a login failure, but this branch handles a main-driver config timeout and
				// calls ConfigItemQueue.
				FMLogger.getInstance().error("SerialDispatchService.handleSendingTimeout: Driver Login Failure");
				ConfigItemQueue.processConfigResponseFailure(false);
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if (this.state == ApplicationPackageSendingState.WaitingForCoDriverLoginResponse) {
				FMLogger.getInstance().error("SerialDispatchService.handleSendingTimeout: CoDriver Login Failure");
				LoginItemQueue.processLoginFailure(true);
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if(this.state == ApplicationPackageSendingState.WaitingForCoDriverConfigResponse) {
				FMLogger.getInstance().error("SerialDispatchService.handleSendingTimeout: CoDriver Config Failure");
				ConfigItemQueue.processConfigResponseFailure(true);
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if(this.state == ApplicationPackageSendingState.WaitingForStatusChangeInsertResponse)
			{
	    		SerialQueueManager.processApplicationPacketSendingTimeout();
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if (this.state == ApplicationPackageSendingState.WaitingForInspectionResponse) {
				SerialQueueManager.processApplicationPacketSendingTimeout();
				SerialQueueManager.setWaitingForSerialResponse(false);
			} else if (this.state == ApplicationPackageSendingState.WaitingForAssignmentInsertResponse) {
                SerialQueueManager.processApplicationPacketSendingTimeout();
                SerialQueueManager.setWaitingForSerialResponse(false);
            }else 
			{
				FMLogger.getInstance().info("SerialDispatchService.handleSendingTimeout: Unknown state"); 
				SerialQueueManager.setWaitingForSerialResponse(false);
			}
	    	this.boxConnector.resetSerialState();
	    	this.messageDispatcher.resetState();
	    	this.state = ApplicationPackageSendingState.None;
		}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to receive SerialBinder, through which they can cancel pending requests.
		return binder;
	}

		  public class SerialBinder extends Binder {

			  /**
			   * Acts only while a main-driver login response is awaited; a pending co-driver login
			   * is left untouched.
			   */
			  public void cancelLoginRequest() {
				  if (state == ApplicationPackageSendingState.WaitingForMainDriverLoginResponse) {
					  messageDispatcher.cancelLoginRequest();
				  }
			  }

            /**
             * While a main-driver config response is awaited, the dispatcher cancels it; in every
             * other state the cancel goes to ConfigItemQueue instead.
             */
            public void cancelConfigRequest() {
                if (state == ApplicationPackageSendingState.WaitingForMainDriverConfigResponse) {
                    messageDispatcher.cancelConfigRequest();
                } else {
                    ConfigItemQueue.cancelConfigRequest();
                }
            }
	}
	
	/**
	 * Cancels the pending Timer before running the timeout handling, so the handling does not run
	 * a second time from the Timer thread.
	 */
	public void messageSendingTimeout() {
		this.removeSendingTimeout();
    	this.handleSendingTimeout();
	}
	
	public void log(String log) {
		logger.info(log);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The service stops when the user removes the app's task, and stopping leads to onDestroy
		// interrupting the worker.
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
	
}
