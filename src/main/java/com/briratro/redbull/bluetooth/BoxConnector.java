/*
 * Runs a Bluetooth serial link to a vehicle box using two worker threads that share a socket and
 * buffers. The writer polls every 50 ms and sends either an HOS query or a two-phase binary send:
 * a length header first, then the payload once the box acknowledges it. The reader appends
 * incoming bytes to buffer; on each CRLF chunk it advances the send state machine from ack
 * strings, hands framed binary packets to listeners and moves the text into messageBuffer. At most
 * every 10 seconds while a driver is active, it parses messageBuffer into HosData, posts a good or
 * bad event and updates the packet counters. setBoxState drives the threads, starting them on
 * entering state 2 and stopping them on leaving it for 0; init must run before getInstance.
 */
package com.briratro.redbull.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.briratro.redbull.ClassConstants;
import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.eventbus.HOSBadPackageArrivedEvent;
import com.briratro.redbull.eventbus.HOSPackageArrivedEvent;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.DriverManager;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.model.roles.VehicleManager;
import com.briratro.redbull.services.ServiceManager;
import com.briratro.redbull.status.HosData;
import com.briratro.redbull.status.StatusMachine;
import com.briratro.redbull.utilities.TimeProvider;
import com.briratro.redbull.utilities.UIUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

public class BoxConnector implements IBoxConnector {

    /**
     * Single shared instance, created by init and returned by getInstance.
     */
    private static BoxConnector instance;

    /**
     * Possible results of readDataFromMessageBuffer; corruptDataCheck counts anything other than
     * GOOD_DATA as corrupt.
     */
    public static final String INDEX_NOT_FOUND = "Index not found";
    public static final String EXCEPTION = "Exception caught";
    public static final String GOOD_DATA = "good_data";
    public static final String BAD_DATA = "bad_data";

    private Context context = null;
    private FMLogger logger = null;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Connection state: 2 means connected (see isBoxConnected), 0 disconnected; writes in
     * setBoxState and reads in getBoxState go through boxConnectorLock.
     */
    private int boxState = 0;
    /**
     * Consecutive HOS timeouts allowed before readDataFromMessageBuffer drops the connection.
     */
    private final int FAILURE_COUNT = 3;
    /**
     * Seconds after the last readHOSData request before an incomplete HOS reply counts as a
     * timeout.
     */
    private final int TIME_TO_WAIT = 60;
    private int timeOutCount = 0;

    private final char LF = 0x0A; // == 10
    private final char CR = 0x0D; // == 13

    private final String HOS_CMD = "AT!GXAPP DIAG HOS" + LF;
    /**
     * Split on "!" this yields 12 labels, indexes 0 to 11; index 11, "BusIs", is the only optional
     * one, and 8 to 10 are checked for presence but never extracted.
     */
    private final String HOS_TO_MEET = "TIME:!GPS STATUS:!GPS:!ECM STATUS:!SPEED:!ODO:!ODO DERIVED:!ENGINE:!BT STATUS:!BT NAME:!BT PIN:!BusIs";
    private final String HOS_IGN_ON = "ON";
    /**
     * Line terminator; the reader only dispatches the buffer when a received chunk contains it.
     */
    private final String NEWLINE_TO_MEET = "" + CR + LF;
    /**
     * Incoming binary frames look like "+GNX2UART<length>:<bytes>"; element 0 is the prefix and
     * element 1 ends the length digits.
     */
    private final String[] SERIAL_TO_MEET = new String[]{"+GNX2UART", ":"};
    /**
     * First phase of a send: this text plus the payload length and LF, e.g. "AT!GXAPP SENDLONGBIN
     * 5\n" for 5 bytes.
     */
    private final String SERIAL_CMD = "AT!GXAPP SENDLONGBIN ";
    /**
     * Replies to the length header: OK moves on to sending the bytes, and the three NAKs abort.
     */
    private final String SERIAL_ACK_OK = "OK-SendData";
    private final String SERIAL_ACK_OFFLINE = "NAK-OFFLINE";
    private final String SERIAL_ACK_LEN = "NAK-LEN";
    private final String SERIAL_ACK_MEMORY = "NAK-MEMORY";
    /**
     * Replies after the binary block: SERIAL_BIN_ACK or SERIAL_ACK_DATA both end the transfer.
     */
    private final String SERIAL_ACK_DATA = "NAK-DATA";
    private final String SERIAL_BIN_ACK = "ACK < SENDLONGBIN";
    private final int LONGITUDE_MIN_VALUE = -180;
    private final int LONGITUDE_MAX_VALUE = 180;
    private final int LATITUDE_MIN_VALUE = -90;
    private final int LATITUDE_MAX_VALUE = 90;
    /**
     * Timer for the current send step; removeSendingTimeout cancels it when an ack arrives first.
     */
    public Timer sendingTimeout = null;
    private int sendingTimeoutSeconds = 10;
    /**
     * Payload waiting to be sent, filled by sendSerailData and cleared on ack, NAK or timeout.
     */
    private ByteArrayBuffer dataToSend = new ByteArrayBuffer(0);
    /**
     * Send state machine shared by writer, reader and the timeout task; each transition here
     * happens under sendingStateLock.
     */
    private State sendingState = State.None;
    private final Object sendingStateLock = new Object();
    /**
     * Request flags set by readHOSData and sendSerailData and cleared by the writer once the
     * command is written.
     */
    private boolean needToReadHOSData = false;
    private long hosDataRequestTime = 0;
    private boolean needToSendSerialData = false;


    private static final String OBD_IDENTIFIER = "BusIsOBD";
    private static final String VEHICLE_NA_IDENTIFIER = "BusIsNA";
    private static final String JBUS_J17_IDENTIFIER = "BusIsJ17";
    private static final String JBUS_J250_IDENTIFIER = "BusIsJ250";
    private static final String JBUS_J500_IDENTIFIER = "BusIsJ500";
    private static final String VEHICLE_TYPE_IDENTIFIER_NOT_PRESENT = "";

    /**
     * Maps the "BusIs..." text taken from an HOS reply to a display name, e.g. "BusIsJ250" gives
     * "Jbus250"; an empty input gives "Not Available", any unlisted value gives an empty string,
     * and a null argument throws NullPointerException.
     */
    public static String convertToReadableVehicleType(String vehicleIdentifier)
    {
        if (vehicleIdentifier.equals(VEHICLE_TYPE_IDENTIFIER_NOT_PRESENT)) return "Not Available";
        if (vehicleIdentifier.equals(OBD_IDENTIFIER)) return "OBD2";
        if (vehicleIdentifier.equals(VEHICLE_NA_IDENTIFIER)) return "Jbus";
        if (vehicleIdentifier.equals(JBUS_J17_IDENTIFIER)) return "Jbus17";
        if (vehicleIdentifier.equals(JBUS_J250_IDENTIFIER)) return "Jbus250";
        if (vehicleIdentifier.equals(JBUS_J500_IDENTIFIER)) return "JBus500";
        return VEHICLE_TYPE_IDENTIFIER_NOT_PRESENT;
    }

    /**
     * A numeric speed above this value counts as moving, e.g. 7 is moving and 3 is idling.
     */
    public final int QTY_IDLING_SPEED_THRESHOLD = 5;
    /**
     * Minutes a disconnection must last before forceAwayFromVehicle runs; the constructor sets it
     * to 1.
     */
    private int QTY_MINS_BT_WARNING_DELAY;
    /**
     * Time of the last 2-to-0 transition; null while connected and after the away handling has run
     * once.
     */
    private Long lastBTDisconnectTime = null;

    /**
     * Separate monitors so state, device, HOS flag and serial flag updates do not block one
     * another.
     */
    private Long boxConnectorLock = 0L;
    private Long bluetoothDeviceLock = 1L;
    private Long hosDataFlagLock = 2L;
    private Long serialDataFlagLock = 3L;

    /**
     * Null whenever the thread is not running; startThread only creates missing ones.
     */
    private Thread readingThread = null;
    private Thread writingThread = null;

    /**
     * buffer holds raw bytes since the last dispatch, and messageBuffer collects dispatched text
     * until a full HOS reply has been parsed.
     */
    private ByteArrayBuffer buffer = new ByteArrayBuffer(0);
    private ByteArrayBuffer messageBuffer = new ByteArrayBuffer(0);
    /**
     * Time of the last HOS parse, used to run it at most every 10 seconds.
     */
    private long lastReadMessageBufferTime = 0;

    /**
     * Receivers of binary frames; setBoxState clears the list on disconnect, so listeners must
     * register again after a reconnect.
     */
    private List<TransportPackageListener> transportPackagelistensers = new ArrayList<TransportPackageListener>();

    /**
     * Writer loop: every 50 ms it runs one step of writeDataToSocket and stops once interrupted.
     * An IOException only logs and ends the loop, while any other exception also closes the
     * socket.
     */
    private Runnable writing = new Runnable()
    {
        public void run()
        {

            try {
                while (true) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag cleared by the exception so that the check
                        // after the write ends the loop.
                        Thread.currentThread().interrupt();
                    }
                    writeDataToSocket();
                    if (!!Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            } catch (IOException ioe) {
                logger.error("IO Exception caught", ioe);
            } catch (Exception e) {
                logger.error(EXCEPTION, e);
                try {
                    socket.close();
                } catch (IOException ioe) {
                    logger.error("IO Exception caught closing socket", ioe);
                } catch (Exception ex) {
                    logger.error(EXCEPTION, ex);
                }
            }
        }
    };

    /**
     * Reader loop: reads chunks of up to 1024 bytes, dispatches complete lines and periodically
     * parses HOS data; on an IOException it closes the socket and sets state 0, which stops both
     * threads.
     */
    private Runnable reading = new Runnable() {

        private int bytes = -1;
        private byte[] tempBuffer = new byte[1024];

        @Override
        public void run() {
            try {
                while (true) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Reading a negative count means end of stream, and zero means no data; both
                    // go to the sleeping branch below.
                    bytes = socket.getInputStream().read(tempBuffer);

                    if (bytes > 0) {
                        // The buffer lock is held across append and dispatch, so
                        // readDataFromBuffer and moveToMessageBuffer always see a consistent
                        // buffer.
                        synchronized (buffer) {
                            buffer.append(tempBuffer, 0, bytes);
                            String message = new String(tempBuffer, 0, bytes);
                            logger.hos("Reading runnable socket received message : " + message);
                            // A chunk without CRLF leaves its bytes in buffer until a later chunk
                            // containing CRLF triggers dispatch.
                            if (message.contains(NEWLINE_TO_MEET)) {
                                readDataFromBuffer();
                            }
                        }

                        if (ActiveDrivers.getInstance().getDriverInfo() != null) {
                            long utcTime = timeProvider.getCurrentDeviceTimeMillis();
                            // Throttle: if the last parse was at 100000 ms, the next one runs only
                            // after 110000 ms; the first pass always runs because the field starts
                            // at 0.
                            if (lastReadMessageBufferTime == 0 || (lastReadMessageBufferTime + 10000) < utcTime) {
                                lastReadMessageBufferTime = utcTime;
                                String status = readDataFromMessageBuffer(null);
                                corruptDataCheck(status);
                            }
                        }

                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }

            } catch (IOException e) {
                logger.error("IO Exception caught in BoxConnector reading thread. This can happen when there is a disonnection from the vehicle because the bluetooth socket is closed");
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e1) {
                    logger.error("Error closing socket");
                    socket = null;
                }
                // State 0 triggers the full disconnect handling in setBoxState, which interrupts
                // this thread too.
                setBoxState(0);
            } catch (Exception e) {
                logger.error("Unknown Exception caught", e);
                setBoxState(0);
                try {
                    socket.close();
                    socket = null;
                } catch (IOException ioe) {
                    logger.error("BoxConnector IO Exception caught closing socket", ioe);
                } catch (Exception ex) {
                    logger.error("Unknown Exception caught closing socket", ex);
                }
            }
        }
    };

    /**
     * Private: instances come only from init.
     */
    private BoxConnector(Context context) {
        this.logger = FMLogger.getInstance();
        this.context = context;
        this.QTY_MINS_BT_WARNING_DELAY = 1;
        this.timeProvider = TimeProvider.getInstance();
    }

    /**
     * Idempotent; only the first caller's context is kept, and later contexts are ignored.
     */
    public static synchronized BoxConnector init(Context context) {
        if (instance == null) {
            FMLogger logger = FMLogger.init(context);
            logger.info("BoxConnector initialised...");
            instance = new BoxConnector(context);
        }
        return instance;
    }

    public static synchronized BoxConnector getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BoxConnector: call init() first");
        }
        return instance;
    }


    @Override
    public void setBoxState(int boxState) {

        boolean isBluetoothChange = false;

        if (boxState == 2 && this.boxState != 2 || boxState != 2 && this.boxState == 2) {
            isBluetoothChange = true;
        }

        synchronized (boxConnectorLock) {
            this.boxState = boxState;
        }

        // send broadcast.
        if (isBluetoothChange) {
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.BLUETOOTH_STATE_CHANGE));
            // if disconnected:
            if (this.boxState == 0) {
                // Disconnect: drop listeners and the in-flight send, stop the threads, record when
                // the link was lost and reset the status machine odometer.
                this.transportPackagelistensers.clear();
                resetSerialState();
                ServiceManager.stopSerialDispatchService(context);
                stopThread();
                lastBTDisconnectTime = timeProvider.getCurrentDeviceTimeMillis();
                StatusMachine.getInstance().forceDiagnosticChangeStatus(false);
                StatusMachine.getInstance().clearOdometer();
                // if connected:
            } else if (this.boxState == 2) {
                // Connect: the socket must already be set through setBoxSocket, because both
                // threads use it right away.
                startThread();
                lastBTDisconnectTime = null;
                StatusMachine.getInstance().forceDiagnosticChangeStatus(true);
                StatusMachine.getInstance().clearOdometer();
                LogbookBluetoothManager bluetoothManager = LogbookBluetoothManager.getInstance(context);
                VehicleManager.getInstance().setVehicle(bluetoothManager.getConnectedVehicle());
                VehicleManager.getInstance().setAwayFromVehicle(false);
            }
        }
        // if disconnected and more than 1 minute have passed.
        if (lastBTDisconnectTime != null && this.boxState == 0 && (lastBTDisconnectTime + QTY_MINS_BT_WARNING_DELAY*60*1000) < TimeProvider.getInstance().getCurrentDeviceTimeMillis()) {
            lastBTDisconnectTime = null;
            forceAwayFromVehicle();
        }
    }

    /**
     * Runs only with an active driver. A driving status is switched to on duty not driving, and on
     * success the vehicle state is set to 2. The warning is posted unless the state is 1, and the
     * vehicle is marked as away.
     */
    private void forceAwayFromVehicle() {
        Driver driver = ActiveDrivers.getInstance().getDriverInfo();
        if (driver != null) {
            if (DriverManager.getInstance().getCurrentStatusCode(driver.getDriverId()) == ClassConstants.STATUS_CODE_DRIVING) {
                logger.info("BoxConnector.setBoxState() - changeDriverStatus to on duty");
                boolean success = StatusMachine.getInstance().changeDriverStatus(ClassConstants.STATUS_CODE_ON_DUTY_NOT_DRIVING, "", driver.getDriverId(), false, null, false);
                if (success) {
                    VehicleStateManager.getInstance().changeVehicleState(2);
                } else {
                    logger.error("Error creating status change");
                }
            }
            if (ActiveDrivers.getInstance().isWarningEnabled(false)
                    && this.boxState != 1) {

                EventBus.getDefault().post(new EventBusCodes(EventBusCodes.HARDWARE_BLUETOOTH_WARNING));
            }
            VehicleManager.getInstance().setAwayFromVehicle(true);
        }
    }

    @Override
    public int getBoxState() {
        synchronized (boxConnectorLock) {
            return this.boxState;
        }
    }

    @Override
    public boolean IsThreadsAlive() {
        // True only when both threads exist and are running.
        if (readingThread != null && writingThread != null)
            return readingThread.isAlive() && writingThread.isAlive();
        else
            return false;
    }

    @Override
    public boolean isBoxConnected() {
        // Reads the field without boxConnectorLock, unlike getBoxState.
        return boxState == 2;
    }

    @Override
    public void setBoxSocket(BluetoothSocket socket) {
        // A null socket makes the reader's first read fail, and its generic handler then sets
        // state 0.
        this.socket = socket;
    }

    @Override
    public String getBoxDeviceName() {
        synchronized (bluetoothDeviceLock) {
            return device != null ? device.getName() : null;
        }
    }

    @Override
    public BluetoothDevice getBoxDevice() {
        synchronized (bluetoothDeviceLock) {
            return device;
        }
    }

    @Override
    public void setBoxDevice(BluetoothDevice boxDevice) {
        synchronized (bluetoothDeviceLock) {
            device = boxDevice;
        }
    }

    /**
     * Appends every byte from buffer, including frames already passed to listeners, then empties
     * buffer; callers hold the buffer lock.
     */
    private void moveToMessageBuffer() {
        synchronized (messageBuffer) {
            messageBuffer.append(buffer.toByteArray(), 0, buffer.length());
            buffer.clear();
        }
    }

    private void clearMessageBuffer() {
        synchronized (messageBuffer) {
            messageBuffer.clear();
        }
    }

    /**
     * Returns the shared buffer itself, not a copy.
     */
    private ByteArrayBuffer getMessageBuffer() {
        synchronized (messageBuffer) {
            return messageBuffer;
        }
    }


    @Override
    public void resetSerialState() {
        needToSendSerialData = false;
        sendingState = State.None;
    }

    @Override
    public boolean isBusy() {
        boolean isBusy;
        synchronized (serialDataFlagLock) {
            isBusy = needToSendSerialData;
        }
        if (!isBusy) {
            synchronized (sendingStateLock) {
                isBusy = (sendingState == State.SendingSerialData || sendingState == State.WaitingForBinACK || sendingState == State.WaitingForOkSendData);
            }
        }
        return isBusy;
    }

    @Override
    public void sendSerailData(byte[] byteArray) {
        synchronized (serialDataFlagLock) {
            dataToSend.clear();
            dataToSend.append(byteArray, 0, byteArray.length);
            needToSendSerialData = true;
        }
    }

    @Override
    public void readHOSData() {
        synchronized (hosDataFlagLock) {
            needToReadHOSData = true;
            hosDataRequestTime = timeProvider.getCurrentDeviceTimeMillis();
        }
    }

    /**
     * Synchronized on the instance so that concurrent connects cannot start duplicate threads.
     */
    private synchronized void startThread() {
        if (readingThread == null) {
            readingThread = new Thread(reading);
            readingThread.start();
        }

        if (writingThread == null) {
            writingThread = new Thread(writing);
            writingThread.start();
        }
    }

    /**
     * Clears both buffers, then interrupts the threads; each one exits when it next checks its
     * interrupt flag.
     */
    private synchronized void stopThread() {
        buffer.clear();
        clearMessageBuffer();
        if (readingThread != null) {
            // Get a local copy of the reference
            Thread moribund = readingThread;
            readingThread = null;
            // Interrupt it, in hopes that it dies
            moribund.interrupt();
        }

        if (writingThread != null) {
            // Get a local copy of the reference
            Thread moribund = writingThread;
            writingThread = null;
            // Interrupt it, in hopes that it dies
            moribund.interrupt();
        }
    }


    /**
     * One step of the send state machine. In None, a pending HOS query wins over a serial send,
     * and the serial send writes only the length header and then waits 10 s for OK-SendData. In
     * SendingSerialData it writes the raw bytes and waits for the final ack. In the waiting states
     * it does nothing, leaving the reader or the timeout to move on.
     */
    private void writeDataToSocket() throws Exception {

        synchronized (sendingStateLock) {
            if (sendingState == State.None) {
                // If we need to read HOS data
                if (needToReadHOSData) {
                    logger.hos("Socket Write Message : " + HOS_CMD);
                    socket.getOutputStream().write(HOS_CMD.getBytes());
                    synchronized (hosDataFlagLock) {
                        needToReadHOSData = false;
                    }
                } else if (needToSendSerialData) {
                    if (dataToSend.length() > 0) {
                        String message = SERIAL_CMD + dataToSend.length() + LF;
                        logger.hos("Socket Write Message : " + message);
                        socket.getOutputStream().write(message.getBytes());
                        synchronized (serialDataFlagLock) {
                            needToSendSerialData = false;
                        }
                        sendingState = State.WaitingForOkSendData;
                        addSendingTimeout();
                    } else {
                        sendingState = State.None;
                    }
                }
                // Sending real binary bloc
            } else if (sendingState == State.SendingSerialData) {
                if (dataToSend.length() > 0) {
                    logger.hos("Socket Write Message : " + new String(dataToSend.toByteArray()));
                    socket.getOutputStream().write(dataToSend.toByteArray());
                    dataToSend.clear();
                    sendingState = State.WaitingForBinACK;
                    addSendingTimeout();
                } else {
                    dataToSend.clear();
                    sendingState = State.None;
                }
            }
        }
    }

    /**
     * Called by the reader with the buffer lock held. It first checks the whole buffer text for
     * acks and NAKs that advance the send state, then looks for a binary frame.
     */
    private void readDataFromBuffer() {

        byte[] abBuffer = buffer.toByteArray();
        String strBuffer = new String(abBuffer);

        synchronized (sendingStateLock) {

            if (sendingState == State.WaitingForOkSendData) {

                if (strBuffer.contains(SERIAL_ACK_OK)) {
                    sendingState = State.SendingSerialData;
                    removeSendingTimeout();
                }
                if (strBuffer.contains(SERIAL_ACK_OFFLINE)) {
                    dataToSend.clear();
                    sendingState = State.None;
                    removeSendingTimeout();
                }
                if (strBuffer.contains(SERIAL_ACK_LEN)) {
                    dataToSend.clear();
                    sendingState = State.None;
                    removeSendingTimeout();
                }
                if (strBuffer.contains(SERIAL_ACK_MEMORY)) {
                    dataToSend.clear();
                    sendingState = State.None;
                    removeSendingTimeout();
                }
            }
            if (sendingState == State.WaitingForBinACK) {
                if (strBuffer.contains(SERIAL_BIN_ACK)) {
                    dataToSend.clear();
                    sendingState = State.None;
                    removeSendingTimeout();
                }
                if (strBuffer.contains(SERIAL_ACK_DATA)) {
                    dataToSend.clear();
                    sendingState = State.None;
                    removeSendingTimeout();
                }
            }
        }

        if (strBuffer.contains(SERIAL_TO_MEET[0])) {
            try {
                // The prefix is 9 characters long, so "+GNX2UART3:abc\r\n" gives start 9, end 10
                // and length 3, with the payload at bytes 11 to 13; 10+1+3=14 fits in the buffer's
                // 16 bytes.
                int start = strBuffer.indexOf(SERIAL_TO_MEET[0]) + (SERIAL_TO_MEET[0].length());
                int end = strBuffer.indexOf(SERIAL_TO_MEET[1], start);

                String strLength = strBuffer.substring(start, end);
                int byteLength = Integer.valueOf(strLength);
                // An incomplete frame leaves buffer untouched, so later bytes can complete it.
                if (((end + 1 + byteLength) <= abBuffer.length)) {
                    byte[] byteArray = new byte[byteLength];
                    System.arraycopy(abBuffer, end + 1, byteArray, 0, byteLength);
                    this.transportByteArrayArrived(byteArray);
                    moveToMessageBuffer();
                }
            } catch (Exception exp) {
                logger.error(EXCEPTION, exp);
                moveToMessageBuffer();
            }
        } else {
            moveToMessageBuffer();
        }
    }

    public int getTimeOutCount() {
        return timeOutCount;
    }

    public void setTimeOutCount(int timeOutCount) {
        this.timeOutCount = timeOutCount;
    }

    private TimeProvider timeProvider;

    @SuppressLint("DefaultLocale")
    public String readDataFromMessageBuffer(String data) {
        String errorMsg = "";
        String message = null;
        boolean isOK = true;
        try {
            boolean isTimeOut = false;

            String[] toMeet = HOS_TO_MEET.split("!");
            if (toMeet.length != 0) {
                if (data == null || data.equalsIgnoreCase("")) {
                    message = new String(getMessageBuffer().toByteArray());
                } else {
                    message = data;
                }
                Log.d("BoxConnector", "MessageBuffer:" + message);
                for (int i = 0; i < toMeet.length; i++) {
                    // The message is upper-cased for this presence check, but the extraction below
                    // searches the original text.
                    if (message.toUpperCase().indexOf(toMeet[i]) < 0 &&
                            !toMeet[i].equals("BusIs")) {
                        isOK = false;
                        errorMsg = INDEX_NOT_FOUND;
                        break;
                    }
                }
                if (isOK) {
                    // An incomplete reply stays in messageBuffer so that later chunks can complete
                    // it.
                    clearMessageBuffer();
                }
            } else {
                isOK = false;
            }

            if (!isOK) {
                // With a request at 1000000 ms, an incomplete reply seen after 1060000 ms counts
                // as a timeout; if no request was ever made the request time is 0, so any
                // incomplete reply counts.
                if (hosDataRequestTime + (TIME_TO_WAIT * 1000) < timeProvider.getCurrentDeviceTimeMillis()) {
                    isTimeOut = true;
                } else {
                    isTimeOut = false;
                }
            }

            if (isTimeOut) {
                timeOutCount++;
                // The third consecutive timeout resets the link; any complete reply or in-window
                // check resets the count to 0.
                if (timeOutCount >= FAILURE_COUNT) {
                    logger.hos("BT Socket Failed Over " + FAILURE_COUNT + " times, reset the connection.");
                    setBoxState(0);
                    try {
                        socket.close();
                    } catch (IOException e) {
                        logger.error("Exception closing socket after resetting box state");
                    }
                }
            } else {
                timeOutCount = 0;
            }

            logger.hos("Socket Return Msg (isOK:" + (isOK ? "true" : "false") +
                    " isTimeOut:" + (isTimeOut ? "true" : "false") + "): " + message);
        } catch (Exception e) {
            logger.error("Exception caught checking if message is OK", e);
            errorMsg = EXCEPTION;
        }

        try {
            boolean dataIsGood;
            if (isOK) {
                dataIsGood = true;
                if (message != null && !message.equals("")) {
                    // Each field value runs from its label up to the next CRLF
                    String[] toMeet = HOS_TO_MEET.split("!");
                    // Each value runs from the end of its label to the next CRLF, e.g.
                    // "SPEED:42.5\r\n" gives "42.5"; a missing CRLF makes substring throw, which
                    // the outer catch turns into a bad-data event.
                    String strTime = message.substring(message.indexOf(toMeet[0]) + toMeet[0].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[0])));
                    String strGpsStatus = message.substring(message.indexOf(toMeet[1]) + toMeet[1].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[1])));
                    String strGpsLocation = message.substring(message.indexOf(toMeet[2]) + toMeet[2].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[2])));
                    String strEcmStatus = message.substring(message.indexOf(toMeet[3]) + toMeet[3].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[3])));
                    String strSpeed = message.substring(message.indexOf(toMeet[4]) + toMeet[4].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[4])));
                    String strEcmOdometer = message.substring(message.indexOf(toMeet[5]) + toMeet[5].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[5])));
                    String strDerivedOdometer = message.substring(message.indexOf(toMeet[6]) + toMeet[6].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[6])));
                    String strIgnitionState = message.substring(message.indexOf(toMeet[7]) + toMeet[7].length(),
                            message.indexOf("" + CR + LF, message.indexOf(toMeet[7])));

                    String strVehicleType = VEHICLE_TYPE_IDENTIFIER_NOT_PRESENT;
                    if (message.indexOf(toMeet[11]) != -1) {
                        // The value here starts at the label itself, e.g. "BusIsJ17", which is the
                        // form convertToReadableVehicleType expects.
                        strVehicleType = message.substring(message.indexOf(toMeet[11]),
                                message.indexOf("" + CR + LF, message.indexOf(toMeet[11])));
                    }

                    HosData hosData = new HosData();

                    hosData.setVehicleType(convertToReadableVehicleType(strVehicleType));

                    // ECM status must be one of the five HosData constants, or the packet is
                    // marked bad.
                    if (strEcmStatus.equals(HosData.ECM_CONNECTED) ||
                            strEcmStatus.equals(HosData.ECM_DISCONNECTED) ||
                            strEcmStatus.equals(HosData.ECM_ERROR_UNKNOWN) ||
                            strEcmStatus.equals(HosData.ECM_ERROR_J1708_NOT_ENABLED) ||
                            strEcmStatus.equals(HosData.ECM_ERROR_J1708_NO_SUPPORT)) {
                        hosData.setEcmState(strEcmStatus);
                    } else {
                        logger.error("Bad ECM STATUS reading in HosData : " + strEcmOdometer);
                        dataIsGood = false;
                    }

                    hosData.setSpeed(strSpeed);

                    boolean speedCheckForIgnition = false;
                    // Speed is either "MOVING", "STOPPED" or a number; a number like 3.0 means
                    // idling while still forcing ignition on, since it is above 0.
                    if (strSpeed.equals("MOVING")) {
                        speedCheckForIgnition = true;
                        hosData.setVehicleState(HosData.VEHICLE_MOVING);
                    } else if (strSpeed.equals("STOPPED")) {
                        hosData.setVehicleState(HosData.VEHICLE_IDLING);
                    } else {
                        try {
                            float f = Float.parseFloat(strSpeed);
                            if (f > 0)
                                speedCheckForIgnition = true;
                            if (f > QTY_IDLING_SPEED_THRESHOLD) {
                                hosData.setVehicleState(HosData.VEHICLE_MOVING);
                            } else {
                                hosData.setVehicleState(HosData.VEHICLE_IDLING);
                            }
                        } catch (NumberFormatException e) {
                            dataIsGood = false;
                            logger.error("Unknown or bad data for Speed variable in HosData : " + strSpeed);
                        }
                    }

                    try {
                        hosData.setEcmOdometer(Float.parseFloat(strEcmOdometer));
                    } catch (NumberFormatException e) {
                        dataIsGood = false;
                        logger.error("Bad odometer reading in HosData : " + strEcmOdometer);
                    }

                    try {
                        hosData.setDerivedOdometer(Float.parseFloat(strDerivedOdometer));
                    } catch (NumberFormatException e) {
                        dataIsGood = false;
                        logger.error("Bad derived odometer reading in HosData : " + strDerivedOdometer);
                    }

                    // Ignition counts as on if the ENGINE field is "ON" or the speed shows motion.
                    hosData.setIsIgnitionOn(strIgnitionState.equals(HOS_IGN_ON) || speedCheckForIgnition);

                    hosData.setGpsState(strGpsStatus);

                    // Location is "lat,lon"; it is stored only when both are nonzero, and range
                    // checks run separately, so "95.0,10.0" is stored but marks the packet bad.
                    // Fewer than two parts leaves the location unset without marking the packet
                    // bad.
                    String[] sData = strGpsLocation.split(",");
                    if (sData.length > 1) {
                        try {
                            float lat = Float.parseFloat(sData[0]);
                            float lon = Float.parseFloat(sData[1]);

                            if (lat != 0 && lon != 0) {
                                hosData.setLatitude(lat);
                                hosData.setLongitude(lon);
                            }

                            if (lat < LATITUDE_MIN_VALUE || lat > LATITUDE_MAX_VALUE) {
                                logger.info("Bad latitude value in HosData : " + lat);
                                dataIsGood = false;
                            }
                            if (lon < LONGITUDE_MIN_VALUE || lon > LONGITUDE_MAX_VALUE) {
                                logger.info("Bad longitude value in HosData : " + lon);
                                dataIsGood = false;
                            }
                        } catch (Exception e) {
                            logger.error("Error parsing longitude and latitude: ", e);
                            dataIsGood = false;
                            errorMsg = EXCEPTION;
                        }
                    }

                    // Device time is updated from the box clock whether or not the packet turns
                    // out good.
                    TimeProvider.getInstance().setGenxTime(strTime);
                    if (dataIsGood) {
                        errorMsg = GOOD_DATA;
                        this.hosDataArrived(hosData);
                    } else {
                        errorMsg = BAD_DATA;
                        this.hosBadDataArrived();
                    }
                } else {
                    errorMsg = BAD_DATA;
                    this.hosBadDataArrived();
                }
            } else if (timeOutCount < FAILURE_COUNT) {
                hosBadDataArrived();
            }
        } catch (Exception e) {
            logger.error(EXCEPTION, e);
            if (errorMsg.equalsIgnoreCase("")) {
                errorMsg = EXCEPTION;
            }
            hosBadDataArrived();
        }

        return errorMsg;
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            logger.error(EXCEPTION, e);
        }
    }

    /**
     * Fires when an ack does not arrive in time and abandons the transfer, dropping its payload.
     */
    class SendingTimeoutTask extends TimerTask {

        public void run() {
            synchronized (sendingStateLock) {
                dataToSend.clear();
                sendingState = State.None;
            }
        }
    }

    /**
     * Schedules the abort after 10 s (10000 ms) and keeps the timer so that an arriving ack can
     * cancel it.
     */
    private void addSendingTimeout() {
        Timer timeout = new Timer();
        timeout.schedule(new SendingTimeoutTask(), sendingTimeoutSeconds * 1000);
        sendingTimeout = timeout;
    }

    private void removeSendingTimeout() {
        if (sendingTimeout != null) {
            sendingTimeout.cancel();
            sendingTimeout = null;
        }
    }

    /**
     * Duplicates are allowed, and every call adds another entry.
     */
    public void setOnTransportPackageListener(TransportPackageListener listener) {
        this.transportPackagelistensers.add(listener);
    }

    /**
     * Runs on the reader thread while it holds the buffer lock.
     */
    private void transportByteArrayArrived(byte[] byteArray) {
        for (TransportPackageListener listener : this.transportPackagelistensers) {
            listener.onTransportPackageArrived(byteArray);
        }
    }

    /**
     * Sets the state field directly, so none of setBoxState's transition handling runs; the sticky
     * post lets later subscribers receive the latest HosData.
     */
    private void hosDataArrived(HosData hosData) {
        boxState = 2;
        EventBus.getDefault().postSticky(new HOSPackageArrivedEvent(hosData));
    }

    private void hosBadDataArrived() {
        boxState = 2;
        EventBus.getDefault().post(new HOSBadPackageArrivedEvent());
    }

    /**
     * Bumps the good or corrupt packet counter stored through UIUtils, then posts an event so that
     * displays refresh.
     */
    private void corruptDataCheck(String statusResult)
    {
        if(!statusResult.equalsIgnoreCase(GOOD_DATA))
        {
            int badCount = UIUtils.getCorruptPacketCount(RedbullApplication.getAppContext());
            UIUtils.setCorruptPacketCount((badCount+1), RedbullApplication.getAppContext());
        }
        else
        {
            int goodCount = UIUtils.getGoodPacketCount(RedbullApplication.getAppContext());
            UIUtils.setGoodPacketCount((goodCount+1), RedbullApplication.getAppContext());
        }

        EventBus.getDefault().post(new EventBusCodes(EventBusCodes.UPDATE_CORRUPTED_PACKET_COUNT));
    }

    /*
    ** BEGIN VTU SYNC SECTION **
    */
    private static final String VTU_SYNC_KEY = "VTU_SYNC_KEY";

    /**
     * Reads the flag from the default shared preferences, with false when it is unset.
     */
    public static boolean isVtuSyncEnabled(Context c)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        boolean vtuEnabled = sharedPref.getBoolean(VTU_SYNC_KEY, false);
        return vtuEnabled;
    }

    /**
     * Saves the flag synchronously, then starts the three sync queue managers whatever value was
     * set.
     */
    public static void setVTUSyncEnabled(boolean setSyncToValue, Context c)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(VTU_SYNC_KEY, setSyncToValue);
        editor.commit();

        //start the services:
        ServiceManager.startStatusSyncQueueManager(c);
        ServiceManager.startInspectionSyncQueueManager(c);
        ServiceManager.startAssignmentSyncQueueManager(c);
    }

    /*
    ** END VTU SYNC SECTION **
    */

    public interface TransportPackageListener {
        /**
         * Called on the reader thread with just the payload bytes of one binary frame.
         */
        public void onTransportPackageArrived(byte[] byteArray);
    }


}
