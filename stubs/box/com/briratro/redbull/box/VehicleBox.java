/*
 * Only one box exists at a time, held in the static inRange field that both shadows read:
 * placeInRange swaps it in, and takeOutOfRange interrupts its Link thread. Creating a socket to it
 * starts a new Link at once. The Link waits until the socket reports connected, then polls the
 * shadow streams every 20 ms: it handles a command line when the app has written bytes, and
 * otherwise sends the next queued frame. Each frame from the app queues its receipt, and a
 * complete request also queues the server's reply frames, numbered 1 to 9999 in turn.
 */
package com.briratro.redbull.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportFileDataPacket;
import com.briratro.redbull.serial.transport.TransportFileStartPacket;
import com.briratro.redbull.serial.transport.TransportFixPacket;
import com.briratro.redbull.serial.transport.TransportPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the vehicle box, the Bluetooth box in the truck, which can't be had here. Placed in
 * range, it is the Bluetooth device GENX_&lt;esn&gt; that a discovery finds, it accepts the app's
 * insecure RFCOMM connection on the serial port service, answers the app's vehicle-data requests
 * (AT!GXAPP DIAG HOS) from its own vehicle state (moving or stopped, speed, odometer, position),
 * and takes the app's serial frames (AT!GXAPP SENDLONGBIN), acknowledging them as the box's transport
 * does and carrying each application request to the server stand-in ({@link ServerRelay}), whose
 * answer goes back to the app as +GNX2UART frames.
 *
 * Under Robolectric the Bluetooth stack is played by the two shadows below (listed in
 * robolectric.properties): a discovery ends with ACTION_FOUND for the box in range, then
 * ACTION_DISCOVERY_FINISHED; a socket to the box is linked to it through the socket's shadow streams.
 * When the app closes its socket, the box ends the link, and the app's next read fails as a lost link's
 * would.
 */
public final class VehicleBox {

    private static final UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String HOS_REQUEST = "AT!GXAPP DIAG HOS";
    private static final String SERIAL_REQUEST = "AT!GXAPP SENDLONGBIN ";
    private static final String CRLF = "\r\n";

    private static volatile VehicleBox inRange;

    private final int esn;
    private final BluetoothDevice device;
    private final ServerRelay relay;
    private Link link;

    // The vehicle's state: its speed a caller may change; the odometer runs with it.
    private static final double LATITUDE = 42.61779;
    private static final double LONGITUDE = -88.06641;
    private double speed;
    private double odometer = 125000.0;
    private long odometerTime = System.currentTimeMillis();

    private VehicleBox(int esn, String serverBaseUrl) {
        this.esn = esn;
        this.relay = new ServerRelay(serverBaseUrl);
        this.device = ShadowBluetoothDevice.newInstance(String.format(Locale.US, "00:11:22:%02X:%02X:%02X",
                (esn >> 16) & 0xFF, (esn >> 8) & 0xFF, esn & 0xFF));
        Shadow.<ShadowBluetoothDevice>extract(device).setName("GENX_" + esn);
    }

    /**
     * Puts the box GENX_&lt;esn&gt; in range of the phone, in place of any other; it carries what the app
     * sends through it to the server at serverBaseUrl.
     */
    public static VehicleBox placeInRange(int esn, String serverBaseUrl) {
        takeOutOfRange();
        inRange = new VehicleBox(esn, serverBaseUrl);
        return inRange;
    }

    /** Takes the box out of range: its link, if any, is lost. */
    public static void takeOutOfRange() {
        VehicleBox box = inRange;
        inRange = null;
        if (box != null) {
            box.dropLink();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The vehicle moves at the given speed (above 5 counts as moving for the app); 0 stops it. */
    public synchronized void setSpeed(double speed) {
        advanceOdometer();
        this.speed = speed;
    }

    private void advanceOdometer() {
        long now = System.currentTimeMillis();
        odometer += speed * (now - odometerTime) / 3600000.0;
        odometerTime = now;
    }

    /** The reply to AT!GXAPP DIAG HOS: one CRLF line per label, as the box writes it. */
    private synchronized String vehicleData() {
        advanceOdometer();
        SimpleDateFormat time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String odo = String.format(Locale.US, "%.1f", odometer);
        return "TIME:" + time.format(new Date()) + CRLF
                + "GPS STATUS:GOOD" + CRLF
                + String.format(Locale.US, "GPS:%.5f,%.5f", LATITUDE, LONGITUDE) + CRLF
                + "ECM STATUS:0" + CRLF
                + "SPEED:" + String.format(Locale.US, "%.0f", speed) + CRLF
                + "ODO:" + odo + CRLF
                + "ODO DERIVED:" + odo + CRLF
                + "ENGINE:ON" + CRLF
                + "BT STATUS:CONNECTED" + CRLF
                + "BT NAME:GENX_" + esn + CRLF
                + "BT PIN:0000" + CRLF
                + "BusIsJ17" + CRLF;
    }

    private synchronized void link(BluetoothSocket socket) {
        dropLink();
        link = new Link(socket);
        link.start();
    }

    private synchronized void dropLink() {
        if (link != null) {
            link.interrupt();
            link = null;
        }
    }

    /**
     * The box's end of one RFCOMM connection. It reads the app's commands from the socket's output
     * and writes its replies into the socket's input, one reply or frame at a time: the next is written
     * only once the app has read the last, since the app takes one frame from each read.
     */
    private final class Link extends Thread {

        private final BluetoothSocket socket;
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final Queue<TransportPacket> framesToApp = new ArrayDeque<>();
        private final List<TransportPacket> fileFromApp = new ArrayList<>();
        private short sequenceNumber = 0;

        Link(BluetoothSocket socket) {
            super("VehicleBox GENX_" + esn);
            this.socket = socket;
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            this.fromApp = shadow.getOutputStreamSink();
            this.toApp = shadow.getInputStreamFeeder();
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (!socket.isConnected()) {
                    pause();
                }
                while (socket.isConnected() && !isInterrupted()) {
                    if (fromApp.available() > 0) {
                        command(readLine());
                    } else if (!framesToApp.isEmpty()) {
                        byte[] frame = framesToApp.remove().toByteArray();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(("+GNX2UART" + frame.length + ":").getBytes(StandardCharsets.US_ASCII));
                        out.write(frame);
                        out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
                        send(out.toByteArray());
                    } else {
                        pause();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The link is lost; ending this thread makes the app's next read fail.
            }
        }

        private void command(String line) throws IOException, InterruptedException {
            if (line.equals(HOS_REQUEST)) {
                send(vehicleData().getBytes(StandardCharsets.US_ASCII));
            } else if (line.startsWith(SERIAL_REQUEST)) {
                int length = Integer.parseInt(line.substring(SERIAL_REQUEST.length()).trim());
                send(("OK-SendData" + CRLF).getBytes(StandardCharsets.US_ASCII));
                byte[] frame = read(length);
                send(("ACK < SENDLONGBIN" + CRLF).getBytes(StandardCharsets.US_ASCII));
                frame(TransportCoder.decodePacket(frame));
            }
        }

        /**
         * A transport frame from the app: requests are acknowledged, and a whole application request
         * (one Fix frame, or a Start, Data and End file) is carried to the server. The app's own
         * receipts need no answer.
         */
        private void frame(TransportPacket packet) {
            short number = packet.getSequenceNumber();
            byte[] request = null;
            switch (packet.getPacketType()) {
                case FixPacket:
                    framesToApp.add(TransportCoder.createFixDataReceipt(number, esn));
                    request = ((TransportFixPacket) packet).getFixData();
                    break;
                case StartPacket:
                    fileFromApp.clear();
                    fileFromApp.add(packet);
                    framesToApp.add(TransportCoder.createFileStartReceipt(number, TransportPacket.ResultCode.Success,
                            ((TransportFileStartPacket) packet).getFileType(), esn));
                    break;
                case DataPacket:
                    short part = ((TransportFileDataPacket) packet).getPacketNumber();
                    fileFromApp.add(packet);
                    framesToApp.add(TransportCoder.createFileDataReceipt(number, part, (short) (part + 1), esn));
                    break;
                case EndPakcet:
                    fileFromApp.add(packet);
                    request = TransportCoder.mergePacket(fileFromApp);
                    framesToApp.add(TransportCoder.createFileEndReceipt(number, request != null
                            ? TransportPacket.ResultCode.Success : TransportPacket.ResultCode.CRCError, (byte) 0, esn));
                    fileFromApp.clear();
                    break;
                default:
                    break;
            }
            byte[] response = request == null ? null : relay.relay(request);
            if (response != null) {
                sequenceNumber = (short) (sequenceNumber % 9999 + 1);
                framesToApp.addAll(TransportCoder.encodePacket(response, sequenceNumber, esn));
            }
        }

        private String readLine() throws IOException, InterruptedException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (true) {
                while (fromApp.available() == 0) {
                    pause();
                }
                int b = fromApp.read();
                if (b == '\n') {
                    return line.toString("US-ASCII").trim();
                }
                line.write(b);
            }
        }

        private byte[] read(int length) throws IOException, InterruptedException {
            byte[] bytes = new byte[length];
            int have = 0;
            while (have < length) {
                while (fromApp.available() == 0) {
                    pause();
                }
                have += fromApp.read(bytes, have, length - have);
            }
            return bytes;
        }

        /** Writes one reply or frame, then waits until the app has read it. */
        private void send(byte[] bytes) throws IOException, InterruptedException {
            toApp.write(bytes);
            toApp.flush();
            InputStream appSide = socket.getInputStream();
            while (appSide.available() > 0 && socket.isConnected()) {
                pause();
            }
        }

        private void pause() throws InterruptedException, IOException {
            if (isInterrupted()) {
                throw new InterruptedException();
            }
            Thread.sleep(20);
        }
    }

    /** The phone's Bluetooth adapter: a discovery finds the box in range, then ends. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected boolean startDiscovery() {
            if (!super.startDiscovery()) {
                return false;
            }
            final VehicleBox box = inRange;
            // Android keeps discovering for some seconds and reports each device it hears; here
            // one task on the main looper reports only the box in range, if any, then ends
            // discovery at once, so ACTION_DISCOVERY_FINISHED follows right after.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (box != null) {
                        // Android's ACTION_FOUND always carries EXTRA_CLASS as well; this
                        // broadcast holds only the device and its name.
                        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, box.device)
                                .putExtra(BluetoothDevice.EXTRA_NAME, "GENX_" + box.esn));
                    }
                    if (isDiscovering()) {
                        cancelDiscovery();
                        RuntimeEnvironment.getApplication().sendBroadcast(
                                new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                    }
                }
            });
            return true;
        }
    }

    /** A remote device: an insecure RFCOMM socket to the box's serial port service reaches the box. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            VehicleBox box = inRange;
            // Android creates the socket without looking up the service and fails with this
            // IOException only at connect(); here creation itself fails when no box is in range,
            // the address differs or the UUID is not the serial port service.
            if (box == null || !box.device.getAddress().equals(realDevice.getAddress())
                    || !SERIAL_PORT_SERVICE.equals(uuid)) {
                throw new IOException("Service discovery failed");
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            box.link(socket);
            return socket;
        }
    }
}
