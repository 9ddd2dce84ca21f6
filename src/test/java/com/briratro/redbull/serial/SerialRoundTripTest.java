/*
 * Runs every request type through the full send and receive path twice: once with a 20-character
 * device info string and once with a 1200-character one. encode() builds an ApplicationPacket for
 * the test's type. TransportCoder.encodePacket frames its bytes, and each frame is serialised and
 * parsed back. The payload is then taken from the single Fix frame or merged from all frames, and
 * ApplicationCoder.decode rebuilds the packet. json() compares both packets as Gson strings
 * prefixed with the concrete class name, so decoding into a different packet class also fails.
 */
package com.briratro.redbull.serial;

import static org.junit.Assert.assertEquals;

import com.briratro.redbull.model.Assignment;
import com.briratro.redbull.model.Inspection;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.serial.application.ApplicationCoder;
import com.briratro.redbull.serial.application.ApplicationPacket;
import com.briratro.redbull.serial.transport.TransportCoder;
import com.briratro.redbull.serial.transport.TransportFixPacket;
import com.briratro.redbull.serial.transport.TransportPacket;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ExclusionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Each request the app sends to the box, encoded by ApplicationCoder and framed by TransportCoder
 * (as MessageDispatcher does), is rebuilt by the receiving side into the same packet: once with a
 * payload that fits one Fix frame and once with one that needs Start/Data/End frames.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SerialRoundTripTest {

    /**
     * Shared by every request that carries a token; it only has to come back unchanged after
     * decoding.
     */
    private static final String TOKEN = "token-abc";
    /**
     * A fixed UTC instant keeps the expected values the same on every run; json() reduces DateTime
     * fields to epoch millis, so only the instant is compared.
     */
    private static final DateTime WHEN = new DateTime(2024, 1, 31, 12, 0, 5, DateTimeZone.UTC);

    /**
     * The name pattern turns each row into a readable case name, for example "login, deviceInfo
     * 1200 chars".
     */
    @Parameters(name = "{0}, deviceInfo {1} chars")
    public static Collection<Object[]> packets() {
        List<Object[]> list = new ArrayList<>();
        // Seven types times two lengths gives 14 cases. Each name must match a case label in
        // encode(), because any unmatched name falls to the default branch and is encoded as an
        // assignment.
        for (String type : Arrays.asList("login", "configuration", "statusDownload", "statusInsert",
                "inspectionDownload", "inspectionInsert", "assignmentInsert")) {
            list.add(new Object[] {type, 20});
            list.add(new Object[] {type, 1200});
        }
        return list;
    }

    private final String type;
    private final String deviceInfo;

    /**
     * Fills the device info with a repeating alphabet, so length 30 gives "a" to "z" followed by
     * "abcd". The content is the same for every run with the same length.
     */
    public SerialRoundTripTest(String type, int deviceInfoLength) {
        this.type = type;
        char[] info = new char[deviceInfoLength];
        for (int i = 0; i < info.length; i++) {
            info[i] = (char) ('a' + i % 26);
        }
        this.deviceInfo = new String(info);
    }

    @Test
    public void decodesBackToTheSameValues() {
        ApplicationPacket sent = encode();
        byte[] bytes = sent.toByteArray();

        // Framed as MessageDispatcher frames it, with the box ESN, then parsed frame by frame.
        List<TransportPacket> frames = new ArrayList<>();
        // Each frame is turned back into bytes and parsed again, so the frame-level encode and
        // decode are tested as well as the splitting.
        for (TransportPacket frame : TransportCoder.encodePacket(bytes, (short) 1, 12345)) {
            frames.add(TransportCoder.decodePacket(frame.toByteArray()));
        }
        // A payload of at most 483 bytes is read from the first frame, cast to TransportFixPacket;
        // the cast throws and fails the test if the coder returned another frame type. A longer
        // payload is reassembled by mergePacket from all frames in the order they were produced.
        byte[] received = bytes.length <= 483
                ? ((TransportFixPacket) frames.get(0)).getFixData()
                : TransportCoder.mergePacket(frames);
        // Expects one frame for the 20-character case and several for the 1200-character case.
        // This check uses the device info length, not the encoded byte count used just above.
        assertEquals(deviceInfo.length() < 483, frames.size() == 1);

        ApplicationPacket decoded = ApplicationCoder.decode(received);

        // Every serialised field is compared, nulls included, so a field that comes back null
        // where a value was sent shows up as a difference.
        assertEquals(json(sent), json(decoded));
    }

    private ApplicationPacket encode() {
        // Each case selects an ApplicationCoder.encode overload by its argument list.
        // Configuration and statusDownload differ only by the trailing long.
        switch (type) {
            case "login":
                return ApplicationCoder.encode("driver@mail.example", "driver-pass", "serial-1", 1, deviceInfo);
            case "configuration":
                return ApplicationCoder.encode(TOKEN, deviceInfo, 101, 1001);
            case "statusDownload":
                return ApplicationCoder.encode(TOKEN, deviceInfo, 101, 1001, 636000000000000000L);
            case "inspectionDownload":
                return ApplicationCoder.encode(TOKEN, deviceInfo, 356938035643801L, 17, 636000000000000000L);
            case "statusInsert":
                return ApplicationCoder.encode(statusChange(), TOKEN, deviceInfo);
            case "inspectionInsert":
                return ApplicationCoder.encode(inspection(), TOKEN, deviceInfo);
            default:
                // With the parameters above, only "assignmentInsert" reaches this branch.
                Assignment assignment = new Assignment();
                assignment.setAccountId(101);
                assignment.setDriverId(1001);
                assignment.setBoxImei(356938035643801L);
                assignment.setBoxType((byte) 17);
                assignment.setVehicleId(501);
                assignment.setAssignmentDateUtc(WHEN);
                return ApplicationCoder.encode(assignment, TOKEN, deviceInfo);
        }
    }

    /**
     * Sets every field the status request carries so each one goes through the codec. The float
     * coordinates and odometer are compared as Gson renders them, so any precision the codec loses
     * shows as a mismatch.
     */
    private static StatusChange statusChange() {
        StatusChange s = new StatusChange();
        s.setAccountId(101);
        s.setDriverId(1001);
        s.setBoxIMEI(356938035643801L);
        s.setBoxType((byte) 17);
        s.setVehicleId(501);
        s.setStatusCode((byte) 3);
        s.setStatusDateTimeUtc(WHEN);
        s.setGpsDateTimeUtc(WHEN.minusMinutes(1));
        s.setLatitude(42.61779f);
        s.setLongitude(-88.06641f);
        s.setjOdometer(1000.5f);
        s.setRemark("Pre-trip");
        s.setGuid("0f8fad5b-d9cb-469f-a165-70867728950e");
        s.setTruckNumber("Truck 501");
        s.setTrailerNumber("TR-17");
        s.setShippingDocumentNumber("BOL-1");
        s.setCommodity("Biscuits");
        s.setTimeZone(26);
        s.setRuleCycle((byte) 7);
        s.setUserGenerated(true);
        s.setBusinessName("Sample Haulage Ltd");
        s.setBusinessAddress("1 Depot Road, Kilkenny");
        return s;
    }

    private static Inspection inspection() {
        Inspection i = new Inspection();
        i.setAccountId(101);
        i.setDriverId(1001);
        i.setDriverFirstname("Alex");
        i.setDriverLastname("Sample");
        i.setBoxIMEI(356938035643801L);
        i.setBoxType((byte) 17);
        i.setVehicleId(501);
        i.setTruck("Truck 501");
        i.setTrailer("TR-17");
        i.setInspectionDateUtc(WHEN);
        i.setDefect(true);
        i.setNotes("Left mirror cracked");
        return i;
    }

    /** All values of a packet (type, version and its request), without the codec's buffer and cursor. */
    private static String json(ApplicationPacket packet) {
        // The DateTime adapter writes only epoch millis, so two DateTimes for the same instant
        // compare equal whatever other state they hold.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DateTime.class,
                        (JsonSerializer<DateTime>) (d, t, c) -> new JsonPrimitive(d.getMillis()))
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Skips only the buffer and offset fields declared on ApplicationPacket
                        // itself; fields with the same names in subclasses are still compared.
                        return f.getDeclaringClass() == ApplicationPacket.class
                                && (f.getName().equals("buffer") || f.getName().equals("offset"));
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> c) {
                        return false;
                    }
                })
                .serializeNulls()
                .create();
        // The class-name prefix makes packets of different classes with equal fields compare
        // unequal.
        return packet.getClass().getSimpleName() + gson.toJson(packet);
    }
}
