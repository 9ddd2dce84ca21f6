package com.briratro.redbull.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.briratro.redbull.bluetooth.BoxConnector;
import com.briratro.redbull.model.Driver;
import com.briratro.redbull.model.roles.ActiveDrivers;
import com.briratro.redbull.rest.service.SessionDriverPersistence;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.application.ConfigurationRequestPacket;
import com.briratro.redbull.serial.application.ConfigurationResponsePacket;
import com.briratro.redbull.serial.application.LoginRequestPacket;
import com.briratro.redbull.serial.application.LoginResponsePacket;
import com.briratro.redbull.serial.service.SerialDispatchService;
import com.briratro.redbull.serial.service.SerialQueueManager;
import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportFixPacket;
import com.briratro.redbull.serial.transport.TransportPacket;
import com.briratro.redbull.utilities.security.SecurityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Job 4 "Log in through the box" and job 15 "Relay packets through the box": the app queues its
 * request for the box, and the box's answer, decoded by the app, logs the driver in.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialBoxTest {

    private static final String USER = "driver@mail.example";
    private static final String PASS = "driver-pass";
    private static final int ESN = 12345;

    private Application app;
    private ServiceController<SerialDispatchService> dispatch;
    private OutputStream toApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // As a freshly created SerialDispatchService does: no response is awaited.
        SerialQueueManager.setWaitingForSerialResponse(false);
    }

    @After
    public void tearDown() throws Exception {
        if (dispatch != null) {
            BoxConnector.getInstance().setBoxState(0);
            dispatch.destroy();
            toApp.close();
        }
        ActiveDrivers.getInstance().removeAllDrivers();
        SessionDriverPersistence.getInstance().logout(false);
    }

    /** Job 4: login request out, the box's login and configuration responses in, login succeeds. */
    @Test
    public void serialLoginSavesDriverAndBroadcastsSuccess() {
        SerialQueueManager.doSerialLogin(USER, PASS, false, app);

        LoginRequestPacket request = (LoginRequestPacket) ApplicationCoder.decode(nextRequestBytes());
        assertEquals(SecurityManager.createAuthorizationHeader(USER, PASS), request.getLoginRequest().getAuthorization());
        SerialManager.processIncomingApplciationPacket(ApplicationCoder.decode(loginResponse().toByteArray()), app, false);

        Driver driver = SessionDriverPersistence.getInstance().getAuthenticatedDriver(false);
        assertEquals(1001, driver.getDriverId());
        assertEquals("box-token", driver.getAuthToken());
        ConfigurationRequestPacket config = (ConfigurationRequestPacket) ApplicationCoder.decode(nextRequestBytes());
        assertEquals("box-token", config.getConfigurationRequest().getToken());
        SerialManager.processIncomingApplciationPacket(ApplicationCoder.decode(configurationResponse().toByteArray()), app, false);

        boolean success = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            success |= SerialQueueManager.SERIAL_LOGIN_SUCCESS.equals(intent.getAction());
        }
        assertTrue(success);
    }

    /**
     * Job 15: SerialDispatchService sends the queued login request as SENDLONGBIN transport
     * frames over the box socket, and the box's +GNX2UART frames come back as a login response
     * that SerialManager hands to the login handler.
     */
    @Test
    public void dispatchRelaysRequestAndResponseThroughTheBox() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("GENX_" + ESN);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket box = shadowOf(socket);
        InputStream fromApp = box.getOutputStreamSink();
        toApp = box.getInputStreamFeeder();
        BoxConnector connector = BoxConnector.getInstance();
        connector.setBoxDevice(device);
        connector.setBoxSocket(socket);
        connector.setBoxState(2);

        SerialQueueManager.doSerialLogin(USER, PASS, false, app);
        dispatch = Robolectric.buildService(SerialDispatchService.class).create().startCommand(0, 1);

        // The box side of SENDLONGBIN: announce, OK, payload, ACK.
        String command = new String(read(fromApp, "\n".getBytes()[0]));
        assertTrue(command, command.startsWith("AT!GXAPP SENDLONGBIN "));
        int length = Integer.parseInt(command.substring(21).trim());
        toApp.write("OK-SendData\r\n".getBytes());
        toApp.flush();
        TransportFixPacket frame = (TransportFixPacket) TransportCoder.decodePacket(read(fromApp, length));
        toApp.write("ACK < SENDLONGBIN\r\n".getBytes());
        toApp.flush();
        LoginRequestPacket request = (LoginRequestPacket) ApplicationCoder.decode(frame.getFixData());
        assertEquals(SecurityManager.createAuthorizationHeader(USER, PASS), request.getLoginRequest().getAuthorization());

        // Receipt of the request, then the response, each as its own +GNX2UART frame.
        Thread.sleep(300);
        sendFrame(TransportCoder.createFixDataReceipt(frame.getSequenceNumber(), ESN));
        Thread.sleep(300);
        sendFrame(TransportCoder.encodePacket(loginResponse().toByteArray(), (short) 1, ESN).get(0));

        assertTrue(waitFor(() -> SessionDriverPersistence.getInstance().getAuthenticatedDriver(false) != null
                && "box-token".equals(SessionDriverPersistence.getInstance().getAuthenticatedDriver(false).getAuthToken())));
    }

    /** The request SerialDispatchService would take next from the queue, as the box receives it. */
    private byte[] nextRequestBytes() {
        return SerialManager.getApplicationPacket(app).getApplicationPacket().toByteArray();
    }

    private void sendFrame(TransportPacket packet) throws Exception {
        byte[] bytes = packet.toByteArray();
        toApp.write(("+GNX2UART" + bytes.length + ":").getBytes());
        toApp.write(bytes);
        toApp.write("\r\n".getBytes());
        toApp.flush();
    }

    private static ApplicationPacket loginResponse() {
        SerialLoginResponse response = new SerialLoginResponse();
        response.setStatusCode((short) 200);
        response.setAccountId(101);
        response.setDriverId(1001);
        response.setDriverFirstname("Alex");
        response.setDriverLastname("Sample");
        response.setAuthToken("box-token");
        response.setGuid("");
        return new LoginResponsePacket(response);
    }

    private static ApplicationPacket configurationResponse() {
        SerialConfigurationResponse response = new SerialConfigurationResponse();
        response.setStatusCode((short) 200);
        response.setS3Bucket("logbook-upload");
        response.setCountryCode((short) 1);
        response.setDistanceUnits((byte) 1);
        response.setRuleSet((byte) 1);
        response.setRuleCycle((byte) 7);
        response.setTimezoneId(26);
        response.setCarrierName("Sample Haulage");
        response.setCarrierHomeTerminal("Kilkenny");
        response.setCommodity("Biscuits");
        response.setBusinessName("Sample Haulage Ltd");
        response.setBusinessAddress("1 Depot Road, Kilkenny");
        SerialTimeZone zone = new SerialTimeZone();
        zone.setTimeZoneId(26);
        zone.setTimeZoneName("Europe/London");
        zone.setTimeZoneDisplay("GMT Standard Time");
        zone.setUseDst(true);
        ArrayList<SerialTimeZone> zones = new ArrayList<>();
        zones.add(zone);
        response.setTimeZones(zones);
        return new ConfigurationResponsePacket(response);
    }

    /** Reads up to and including the end byte (end >= 0 as a byte value) or exactly n bytes, within 10 s. */
    private static byte[] read(InputStream in, int n) throws Exception {
        return read(in, n, -1);
    }

    private static byte[] read(InputStream in, byte end) throws Exception {
        return read(in, Integer.MAX_VALUE, end);
    }

    private static byte[] read(InputStream in, int n, int end) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 10000;
        while (out.size() < n) {
            if (in.available() > 0) {
                int b = in.read();
                out.write(b);
                if (b == end) {
                    break;
                }
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("box got no data from the app, so far: " + out);
            } else {
                Thread.sleep(20);
            }
        }
        return out.toByteArray();
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
