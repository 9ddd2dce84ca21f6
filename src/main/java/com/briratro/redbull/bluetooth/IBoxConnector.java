/*
 * Declares what a box connection offers: connection state, serial data sending, device and socket
 * handles, message-buffer reading, a time-out counter and HOS data reads.
 */
package com.briratro.redbull.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public interface IBoxConnector {	
	
	
	
	  /**
	   * Connection states as plain ints, from idle to connected.
	   */
	  static final int STATE_DISCONNECT 		= 0;  // we're doing nothing
	  static final int STATE_CONNECTING 		= 1;  // now initiating an outgoing connection
	  static final int STATE_CONNECTED  		= 2;   // now connected to a remote device
	  
	  /**
	   * Serial transfer steps, with None first; resetSerialState is declared alongside them.
	   */
	  enum State 
	  		{None,WaitingForOkSendData, SendingSerialData, WaitingForBinACK};
	  
	  
	  
	  void 		disconnect();
	  void 		resetSerialState();
	  void 	 	sendSerailData(byte[] data);
	  void	    setOnTransportPackageListener(BoxConnector.TransportPackageListener onTransportPackageListener);
	  boolean  	isBoxConnected();
	  boolean  	isBusy();
	  
	  BluetoothDevice getBoxDevice();
	  void      setBoxDevice(BluetoothDevice boxDevice);
	  String    getBoxDeviceName();
	  void 		setBoxSocket(BluetoothSocket boxSocket);
	  
	  void  	setBoxState(int state);
	  int 	    getBoxState();
	  String 	readDataFromMessageBuffer(String previousMessage);

	  void 		setTimeOutCount(int timeOutCount);
	  int 		getTimeOutCount();
	  
	  boolean IsThreadsAlive() ;
	  
	  void   readHOSData  () ;
}
