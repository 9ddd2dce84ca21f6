/*
 * These static helpers come in matching sets. Readers decode a value found at an offset in a
 * buffer, writers return the bytes for a value, and size methods return how many bytes the writer
 * will produce, so a caller can size a buffer before filling it. Each writer is the exact inverse
 * of its reader. The check helpers compute a CRC32 and an additive checksum over whole buffers or
 * ranges. The timer keeps one static start time shared by every caller, so endTimer measures from
 * the most recent startTimer made anywhere.
 */
package com.briratro.redbull.serial;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.utilities.DateUtils;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Static readers and writers for the serial protocol.
 *
 * All multi-byte numbers are little-endian. A boolean is one byte (0 or 1), a char one byte. A
 * string is a 2-byte length (in bytes) followed by its UTF-8 bytes. A nullable value is a 1-byte
 * presence flag followed by the value only when present. A time value is a 4-byte unsigned count
 * of seconds since 1989-12-31 00:00 UTC (DateUtils.getDTEEtalon()).
 */
public class SerialUtils {

    /**
     * The same charset is used for encoding and decoding, so a string written by
     * getCharStringBytes reads back unchanged through toString.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Set by startTimer and read by endTimer. Before any startTimer it is 0, so endTimer then
     * reports the current time in milliseconds rather than an interval.
     */
    private static long timerStart = 0;

    //Readers
    public static boolean toBoolean(byte[] buffer, int offset) {
        return buffer[offset] != 0;
    }

    public static byte toByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    public static char toChar(byte[] buffer, int offset) {
        // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes char 255 rather
        // than 0xFFFF.
        return (char) (buffer[offset] & 0xFF);
    }

    public static short toShort(byte[] buffer, int offset) {
        // The low byte comes first. Bytes 0x34, 0x12 give 0x1234, and the cast keeps the 16 bits
        // as signed, so 0xFF, 0xFF give -1.
        return (short) ((buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8));
    }

    public static int toInt(byte[] buffer, int offset) {
        // Each byte is masked before it is shifted. Without the mask, a byte 0x80 would widen to
        // 0xFFFFFF80 and its sign bits would overwrite the higher bytes when ORed in.
        return (buffer[offset] & 0xFF)
                | ((buffer[offset + 1] & 0xFF) << 8)
                | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 3] & 0xFF) << 24);
    }

    public static long toLong(byte[] buffer, int offset) {
        // Masking stops toInt's result from sign-extending. Without it, a low half of 0x80000000
        // would fill all 32 high bits with ones.
        long low = toInt(buffer, offset) & 0xFFFFFFFFL;
        long high = toInt(buffer, offset + 4) & 0xFFFFFFFFL;
        return low | (high << 32);
    }

    public static Float toFloat(byte[] buffer, int offset) {
        // The result is always a non-null boxed Float holding the IEEE 754 value whose raw bits
        // toInt read.
        return Float.intBitsToFloat(toInt(buffer, offset));
    }

    /**
     * Decodes length bytes from offset. The caller has already read the length and steps over
     * both the length and the bytes itself.
     */
    public static String toString(byte[] buffer, int offset, short length) {
        // When offset plus length passes the end of the buffer, or the length is negative, the
        // String constructor throws an IndexOutOfBoundsException.
        return new String(buffer, offset, length, CHARSET);
    }

    public static DateTime toTimeType(byte[] buffer, int offset) {
        // The mask reads the four bytes as unsigned seconds, 0 to 4294967295, and the sum is
        // turned into milliseconds only after the etalon is added. For example, 0 seconds gives
        // the etalon instant itself.
        long seconds = toInt(buffer, offset) & 0xFFFFFFFFL;
        return new DateTime((DateUtils.getDTEEtalon() + seconds) * 1000L, DateTimeZone.UTC);
    }

    //Writers
    public static byte[] getBytes(byte value) {
        return new byte[] { value };
    }

    public static byte[] getBytes(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    public static byte[] getBytes(char value) {
        // Only the low 8 bits of the char are kept, so toChar restores only characters in the
        // range 0..255.
        return new byte[] { (byte) value };
    }

    public static byte[] getBytes(short value) {
        // The low byte is written first: 0x1234 gives 0x34, 0x12, the reverse of what toShort
        // reads.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    public static byte[] getBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    public static byte[] getBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The shifts are 0, 8, ..., 56, so byte i holds bits 8i to 8i+7, matching the order
            // toLong reads them in.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * The size methods ignore the value and return fixed widths, equal to the length of the array
     * getBytes returns for the same type.
     */
    public static int getSize(byte value) {
        return 1;
    }

    public static int getSize(boolean value) {
        return 1;
    }

    public static int getSize(char value) {
        return 1;
    }

    public static int getSize(short value) {
        return 2;
    }

    public static int getSize(int value) {
        return 4;
    }

    public static int getSize(long value) {
        return 8;
    }

    public static byte[] getCharStringBytes(String value) {
        // The length prefix counts UTF-8 bytes, not chars. For example, "é" is one char but two
        // bytes, so its prefix is 2 and the array is 4 bytes long.
        byte[] text = value.getBytes(CHARSET);
        byte[] bytes = new byte[2 + text.length];
        // The byte count is written through a 16-bit short, and toString's callers read it back as
        // a signed short.
        System.arraycopy(getBytes((short) text.length), 0, bytes, 0, 2);
        System.arraycopy(text, 0, bytes, 2, text.length);
        return bytes;
    }

    public static int getCharStringSize(String value) {
        // This encodes the string only to count its bytes, and it must agree with the length that
        // getCharStringBytes produces.
        return 2 + value.getBytes(CHARSET).length;
    }

    public static byte[] getNullableBytes(Byte value) {
        // A null value writes the single byte 0. A present value writes the byte 1 followed by the
        // value, so 5 becomes 0x01, 0x05.
        return value == null ? getBytes(false) : withFlag(getBytes(value.byteValue()));
    }

    public static byte[] getNullableBytes(Integer value) {
        return value == null ? getBytes(false) : withFlag(getBytes(value.intValue()));
    }

    public static byte[] getNullableBytes(Long value) {
        return value == null ? getBytes(false) : withFlag(getBytes(value.longValue()));
    }

    public static byte[] getNullableBytes(Float value) {
        // The raw IEEE 754 bits are written as a little-endian int, which toFloat turns back into
        // the same float.
        return value == null ? getBytes(false) : withFlag(getBytes(Float.floatToIntBits(value)));
    }

    public static int getNullableSize(Byte value) {
        return value == null ? 1 : 1 + 1;
    }

    public static int getNullableSize(Integer value) {
        return value == null ? 1 : 1 + 4;
    }

    public static int getNullableSize(Long value) {
        return value == null ? 1 : 1 + 8;
    }

    public static int getNullableSize(Float value) {
        return value == null ? 1 : 1 + 4;
    }

    public static byte[] getTimeTypeBytes(DateTime value) {
        // The milliseconds are cut down to whole seconds before the etalon is subtracted. The int
        // cast keeps the low 32 bits, which toTimeType reads back as unsigned. For example, the
        // etalon plus 90.5 seconds is written as 90.
        long seconds = value.getMillis() / 1000L - DateUtils.getDTEEtalon();
        return getBytes((int) seconds);
    }

    public static int getTimeTypeSize(DateTime value) {
        return 4;
    }

    public static byte[] getNullableTimeTypeBytes(DateTime value) {
        return value == null ? getBytes(false) : withFlag(getTimeTypeBytes(value));
    }

    public static int getNullableTimeTypeSize(DateTime value) {
        return value == null ? 1 : 1 + 4;
    }

    private static byte[] withFlag(byte[] value) {
        // This prepends the presence byte 1: {0x34, 0x12} becomes {0x01, 0x34, 0x12}.
        byte[] bytes = new byte[1 + value.length];
        bytes[0] = 1;
        System.arraycopy(value, 0, bytes, 1, value.length);
        return bytes;
    }

    //Checks
    public static int calcCRC32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue returns the unsigned 32-bit CRC in a long. The cast keeps its bits, so values
        // above 0x7FFFFFFF come out negative.
        return (int) crc.getValue();
    }

    /**
     * Two's complement of the byte sum from start to end, both inclusive, so that the covered
     * bytes plus the checksum add up to zero. An empty range (end before start) gives 0.
     */
    public static byte checkSum(byte[] data, int start, int end) {
        int sum = 0;
        for (int i = start; i <= end; i++) {
            // Bytes are added as signed values, and only the low 8 bits of the sum survive the
            // cast. For example, 0x01 and 0xFF sum to 0 and give checksum 0, while 0x01 and 0x02
            // sum to 3 and give -3, which is 0xFD.
            sum += data[i];
        }
        return (byte) -sum;
    }

    //Timing
    public static void startTimer() {
        timerStart = System.currentTimeMillis();
    }

    public static void endTimer(String message) {
        // The elapsed time is logged at info level through the shared FMLogger instance, as the
        // message followed by the milliseconds.
        FMLogger.getInstance().info(message + ": " + (System.currentTimeMillis() - timerStart) + " ms");
    }
}
