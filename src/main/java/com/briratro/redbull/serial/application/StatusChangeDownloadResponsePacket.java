/*
 * Converts a status-change download response between a SerialStatusChangeDownloadResponse and its
 * byte form inside an application packet. The byte constructor reads a header (status code, update
 * ticks, record count), then that many variable-length status-change records, then a trailing
 * request-more flag. getSizeOfBuffer totals the same fields and addMeToBuffer writes them, both
 * continuing from the inherited buffer and offset after the superclass has done its part. The last
 * field of each record depends on dataTypeVersion: versions 1 and 2 use a one-byte defer flag, and
 * versions 0 and 3 use a two-byte defer enum.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.serial.SerialStatusChangeDownloadResponse;
import com.briratro.redbull.serial.SerialUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class StatusChangeDownloadResponsePacket extends ApplicationPacket {

    /**
     * Holds either the parsed response or the one to be written. getSizeOfBuffer and addMeToBuffer
     * dereference it with no null check, so it must be set before either is called.
     */
    private SerialStatusChangeDownloadResponse statusChangeDownloadResponse;


    //Getters
    public SerialStatusChangeDownloadResponse getStatusChangeDownloadResponse() {
        return statusChangeDownloadResponse;
    }

    //Constructors
    public StatusChangeDownloadResponsePacket(SerialStatusChangeDownloadResponse statusChangeDownloadResponse) {
        super(ApplicationPacket.ApplicationPacketType.StatusChangeDownloadResponse);
        // Version 3 falls into the else branches of getSizeOfBuffer and addMeToBuffer, so packets
        // built from an object emit a two-byte defer enum for each record instead of the one-byte
        // flag.
        this.dataTypeVersion = 3;
        this.statusChangeDownloadResponse = statusChangeDownloadResponse;
    }

    public StatusChangeDownloadResponsePacket(byte[] byteArray, int start) {
        // dataTypeVersion, buffer and offset are used right after this call, so the superclass
        // constructor must leave them positioned at the start of this packet's body.
        super(byteArray, start);
        //Conditions of Version numbers for version upgrades
        if (dataTypeVersion >= 0 && dataTypeVersion <= 3) {
            // The header takes 12 bytes: 2 for the status code, 8 for the update ticks and 2 for
            // the record count.
            short httpStatusCode = SerialUtils.toShort(buffer, offset);
            offset += 2;
            long lastUpdateTimeTicks = SerialUtils.toLong(buffer, offset);
            offset += 8;
            // The count is a signed short, so at most 32767 records can be described. A negative
            // value makes the loop below run zero times.
            short hosStatusChangeSize = SerialUtils.toShort(buffer, offset);
            //Size of HosStatusChangeSize
            offset += 2;
            statusChangeDownloadResponse = new SerialStatusChangeDownloadResponse();
            statusChangeDownloadResponse.setStatusCode(httpStatusCode);
            statusChangeDownloadResponse.setLastUpdateTimeTicks(lastUpdateTimeTicks);
            statusChangeDownloadResponse.setStatusChanges(new ArrayList<>());
            // Each record is read field by field with hard-coded widths. With every nullable field
            // absent and every string empty, a record takes 37 bytes plus the defer field, so 38
            // bytes for versions 1–2 and 39 bytes for versions 0 and 3.
            for (int i = 0; i < hosStatusChangeSize; i++) {
                int accountId = SerialUtils.toInt(buffer, offset);
                offset += 4;
                int driverId = SerialUtils.toInt(buffer, offset);
                offset += 4;
                byte statusCode = SerialUtils.toByte(buffer, offset);
                offset += 1;
                DateTime statusDateTimeUtc = SerialUtils.toTimeType(buffer, offset);
                offset += 4;
                //Handling for Nullable value types.
                boolean latHasValue = SerialUtils.toBoolean(buffer, offset);
                //size of bool
                offset += 1;
                // A false presence byte means no float follows, so offset moves by 1 and latitude
                // stays null. A true byte moves offset by 5 in all.
                Float latitude = null;
                if (latHasValue) {
                    latitude = SerialUtils.toFloat(buffer, offset);
                    offset += 4;
                }

                //Handling for Nullable value types.
                boolean longHasValue = SerialUtils.toBoolean(buffer, offset);
                //size of bool
                offset += 1;
                Float longitude = null;
                if (longHasValue) {
                    longitude = SerialUtils.toFloat(buffer, offset);
                    offset += 4;
                }
                // Strings are a 2-byte length followed by that many bytes, and offset advances by
                // the length read. For example, address "AB" takes 2 + 2 = 4 bytes. A wrong length
                // misaligns every later field in this record and in all later records.
                short addressSize = SerialUtils.toShort(buffer, offset);
                //Size of addressSize
                offset += 2;

                String address = SerialUtils.toString(buffer, offset, addressSize);
                offset += addressSize;

                //Handling for Nullable value types.
                boolean odometerHasValue = SerialUtils.toBoolean(buffer, offset);
                //size of bool
                offset += 1;
                // The odometer fields use the same presence-byte layout as latitude and longitude.
                Float jOdometer = null;
                if (odometerHasValue) {
                    jOdometer = SerialUtils.toFloat(buffer, offset);
                    offset += 4;
                }

                //Handling for Nullable value types.
                boolean derivedOdometerHasValue = SerialUtils.toBoolean(buffer, offset);
                //size of bool
                offset += 1;
                Float derivedOdometer = null;
                if (derivedOdometerHasValue) {
                    derivedOdometer = SerialUtils.toFloat(buffer, offset);
                    offset += 4;
                }

                short remarkSize = SerialUtils.toShort(buffer, offset);
                //Size of remarkSize
                offset += 2;

                String remark = SerialUtils.toString(buffer, offset, remarkSize);
                offset += remarkSize;

                short guidSize = SerialUtils.toShort(buffer, offset);
                //Size of guidSize
                offset += 2;

                String guid = SerialUtils.toString(buffer, offset, guidSize);
                offset += guidSize;

                int timeZoneId = SerialUtils.toInt(buffer, offset);
                offset += 4;

                boolean isWaitingTime = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                // historyFlag is read as a char but takes only one byte here, not the two bytes of
                // a Java char.
                char historyFlag = SerialUtils.toChar(buffer, offset);
                offset += 1;

                boolean isHourly = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                boolean isViolation = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                boolean isRemark = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                boolean isUserGenerated = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                //Handling for Nullable value types.
                boolean weeklyResetHasValue = SerialUtils.toBoolean(buffer, offset);
                //size of bool
                offset += 1;
                // The weekly reset time is nullable like the floats: it costs 1 byte when absent
                // and 5 bytes when present.
                DateTime lastWeeklyResetDateTimeUtc = null;
                if (weeklyResetHasValue) {
                    lastWeeklyResetDateTimeUtc = SerialUtils.toTimeType(buffer, offset);
                    offset += 4;
                }

                boolean isDrivingTimeExtended = SerialUtils.toBoolean(buffer, offset);
                offset += 1;

                short violationCode = SerialUtils.toShort(buffer, offset);
                offset += 2;

                // The record object is filled only after all of its fields are read, apart from
                // the defer field, which is read and set below.
                StatusChange statusChange = new StatusChange();
                statusChange.setAccountId(accountId);
                statusChange.setDriverId(driverId);
                statusChange.setStatusCode(statusCode);
                statusChange.setStatusDateTimeUtc(statusDateTimeUtc);
                statusChange.setLatitude(latitude);
                statusChange.setLongitude(longitude);
                statusChange.setAddress(address);
                statusChange.setjOdometer(jOdometer);
                statusChange.setDerivedOdometer(derivedOdometer);
                statusChange.setRemark(remark);
                statusChange.setGuid(guid);
                statusChange.setTimeZone(timeZoneId);
                statusChange.setWaitingTime(isWaitingTime);
                statusChange.setHistoryFlag(historyFlag);
                statusChange.setHourly(isHourly);
                statusChange.setViolation(isViolation);
                statusChange.setRemark(isRemark);
                statusChange.setUserGenerated(isUserGenerated);
                statusChange.setLastWeeklyResetDateTimeUtc(lastWeeklyResetDateTimeUtc);
                statusChange.setDrivingTimeExtended(isDrivingTimeExtended);
                statusChange.setViolationCode(violationCode);

                // Version 0 fails this test and so reads the two-byte enum, the same as version 3.
                // Only versions 1 and 2 read a one-byte boolean.
                if (dataTypeVersion > 0 && dataTypeVersion <= 2) {
                    boolean isDefer = SerialUtils.toBoolean(buffer, offset);
                    offset += 1;
                    statusChange.setDefer(isDefer);
                } else {
                    short deferEnum = SerialUtils.toShort(buffer, offset);
                    offset += 2;
                    statusChange.setDeferEnum(deferEnum);
                }

                // Records are appended in buffer order, so list order matches the order they were
                // sent in.
                statusChangeDownloadResponse.getStatusChanges().add(statusChange);
            }

            // The trailing request-more byte is read at the offset reached after the last record.
            // If the buffer ends first, the IndexOutOfBoundsException is caught and logged, and
            // requestMore is not set.
            try {
                boolean requestMore = SerialUtils.toBoolean(buffer, offset);
                FMLogger.getInstance().info("Request more value = " + requestMore);
                statusChangeDownloadResponse.setRequestMore(requestMore);
            } catch (java.lang.IndexOutOfBoundsException e) {
                FMLogger.getInstance().error("Version " + dataTypeVersion + " request more value not found at index. " + e);
            }
            // The size logged here is recomputed from the just-parsed response and the current
            // dataTypeVersion.
            FMLogger.getInstance().error("SizeOfBuffer: " + getSizeOfBuffer());
        } else {
            throw new IllegalArgumentException("Unknown Hos StatusChange Download Response Version: " + (int) dataTypeVersion);
        }
    }


    @Override
    public int getSizeOfBuffer() {
        // Sizes must follow the same field order and version rules as addMeToBuffer, because this
        // total describes what that method writes.
        int size = super.getSizeOfBuffer();
        size += SerialUtils.getSize(statusChangeDownloadResponse.getStatusCode());
        size += SerialUtils.getSize(statusChangeDownloadResponse.getLastUpdateTimeTicks());
        size += 2; //count of the variable sized array
        // A null list adds no record sizes. Only the 2 count bytes remain, which matches the zero
        // count that addMeToBuffer writes for null.
        if (statusChangeDownloadResponse.getStatusChanges() != null) {
            for (StatusChange hosStatusChange : statusChangeDownloadResponse.getStatusChanges()) {
                size += SerialUtils.getSize(hosStatusChange.getAccountId());
                size += SerialUtils.getSize(hosStatusChange.getDriverId());
                size += SerialUtils.getSize(hosStatusChange.getStatusCode());
                size += SerialUtils.getTimeTypeSize(hosStatusChange.getStatusDateTimeUtc());
                //size of 1 bool per nullable value type
                size += SerialUtils.getNullableSize(hosStatusChange.getLatitude());
                //size of 1 bool per nullable value type
                size += SerialUtils.getNullableSize(hosStatusChange.getLongitude());
                size += SerialUtils.getCharStringSize(hosStatusChange.getAddress());
                //size of 1 bool per nullable value type
                size += SerialUtils.getNullableSize(hosStatusChange.getjOdometer());
                //size of 1 bool per nullable value type
                size += SerialUtils.getNullableSize(hosStatusChange.getDerivedOdometer());
                size += SerialUtils.getCharStringSize(hosStatusChange.getRemark());
                size += SerialUtils.getCharStringSize(hosStatusChange.getGuid());
                size += SerialUtils.getSize(hosStatusChange.getTimeZone());
                size += SerialUtils.getSize(hosStatusChange.isWaitingTime());
                size += SerialUtils.getSize(hosStatusChange.getHistoryFlag());
                size += SerialUtils.getSize(hosStatusChange.isHourly());
                size += SerialUtils.getSize(hosStatusChange.isViolation());
                size += SerialUtils.getSize(hosStatusChange.isRemark());
                size += SerialUtils.getSize(hosStatusChange.isUserGenerated());
                //size of 1 bool per nullable value type
                size += SerialUtils.getNullableTimeTypeSize(hosStatusChange.getLastWeeklyResetDateTimeUtc());
                size += SerialUtils.getSize(hosStatusChange.isDrivingTimeExtended());
                size += SerialUtils.getSize(hosStatusChange.getViolationCode());
                // This uses the same version test as the parser and the writer, so all three agree
                // on whether the defer field takes one or two bytes.
                if (dataTypeVersion > 0 && dataTypeVersion <= 2) {
                    size += SerialUtils.getSize(hosStatusChange.isDefer());
                } else {
                    size += SerialUtils.getSize(hosStatusChange.getDeferEnum());
                }
            }
        }

        // The request-more flag is counted even when the list is null or empty, because
        // addMeToBuffer always writes it last.
        size += SerialUtils.getSize(statusChangeDownloadResponse.isRequestMore());

        return size;
    }

    @Override
    public void addMeToBuffer() {
        // The superclass writes its own part first and leaves offset where this packet's body
        // begins.
        super.addMeToBuffer();
        byte[] abHttpStatusCode = SerialUtils.getBytes(statusChangeDownloadResponse.getStatusCode());
        byte[] abLastUpdateTimeTicks = SerialUtils.getBytes(statusChangeDownloadResponse.getLastUpdateTimeTicks());
        System.arraycopy(abHttpStatusCode, 0, buffer, offset, abHttpStatusCode.length);
        offset += abHttpStatusCode.length;
        System.arraycopy(abLastUpdateTimeTicks, 0, buffer, offset, abLastUpdateTimeTicks.length);
        offset += abLastUpdateTimeTicks.length;

        //Writing the size of HosStatusChange List
        short count = (short) (statusChangeDownloadResponse.getStatusChanges() != null ? statusChangeDownloadResponse.getStatusChanges().size() : 0);
        // The count is cast to short, so a list larger than 32767 wraps. For example, 40000
        // records would be written as a negative count that the parser treats as none.
        byte[] abCount = SerialUtils.getBytes(count);
        System.arraycopy(abCount, 0, buffer, offset, abCount.length);
        offset += abCount.length;

        // All byte arrays for a record are built first and then copied in parse order, advancing
        // offset by each array's length.
        if (statusChangeDownloadResponse.getStatusChanges() != null) {
            for (StatusChange hosStatusChange : statusChangeDownloadResponse.getStatusChanges()) {
                byte[] abAccountId = SerialUtils.getBytes(hosStatusChange.getAccountId());
                byte[] abDriverId = SerialUtils.getBytes(hosStatusChange.getDriverId());
                byte[] abStatusCode = SerialUtils.getBytes(hosStatusChange.getStatusCode());
                byte[] abStatusDateTimeUtc = SerialUtils.getTimeTypeBytes(hosStatusChange.getStatusDateTimeUtc());
                byte[] abLatitude = SerialUtils.getNullableBytes(hosStatusChange.getLatitude());
                byte[] abLongitude = SerialUtils.getNullableBytes(hosStatusChange.getLongitude());
                byte[] abAddress = SerialUtils.getCharStringBytes(hosStatusChange.getAddress());
                byte[] abJOdometer = SerialUtils.getNullableBytes(hosStatusChange.getjOdometer());
                byte[] abDerivedOdometer = SerialUtils.getNullableBytes(hosStatusChange.getDerivedOdometer());
                byte[] abRemark = SerialUtils.getCharStringBytes(hosStatusChange.getRemark());
                byte[] abGuid = SerialUtils.getCharStringBytes(hosStatusChange.getGuid());
                byte[] abTimeZoneId = SerialUtils.getBytes(hosStatusChange.getTimeZone());
                byte[] abIsWaitingTime = SerialUtils.getBytes(hosStatusChange.isWaitingTime());
                byte[] abHistoryFlag = SerialUtils.getBytes(hosStatusChange.getHistoryFlag());
                byte[] abIsHourly = SerialUtils.getBytes(hosStatusChange.isHourly());
                byte[] abIsViolation = SerialUtils.getBytes(hosStatusChange.isViolation());
                byte[] abIsRemark = SerialUtils.getBytes(hosStatusChange.isRemark());
                byte[] abIsUserGenerated = SerialUtils.getBytes(hosStatusChange.isUserGenerated());
                byte[] abLastWeeklyResetDataTimeUtc = SerialUtils.getNullableTimeTypeBytes(hosStatusChange.getLastWeeklyResetDateTimeUtc());
                byte[] abIsDrivingTimeExtended = SerialUtils.getBytes(hosStatusChange.isDrivingTimeExtended());
                byte[] abViolationCode = SerialUtils.getBytes(hosStatusChange.getViolationCode());


                // The defer field's encoding is chosen per record from the packet's
                // dataTypeVersion, not from anything stored in the record.
                byte[] abDefer;
                if (dataTypeVersion > 0 && dataTypeVersion <= 2) {
                    abDefer = SerialUtils.getBytes(hosStatusChange.isDefer());
                } else {
                    abDefer = SerialUtils.getBytes(hosStatusChange.getDeferEnum());
                }

                // The copy order must match the byte constructor's read order exactly, or every
                // field after the first mismatch is misread.
                System.arraycopy(abAccountId, 0, buffer, offset, abAccountId.length);
                offset += abAccountId.length;
                System.arraycopy(abDriverId, 0, buffer, offset, abDriverId.length);
                offset += abDriverId.length;
                System.arraycopy(abStatusCode, 0, buffer, offset, abStatusCode.length);
                offset += abStatusCode.length;
                System.arraycopy(abStatusDateTimeUtc, 0, buffer, offset, abStatusDateTimeUtc.length);
                offset += abStatusDateTimeUtc.length;
                System.arraycopy(abLatitude, 0, buffer, offset, abLatitude.length);
                offset += abLatitude.length;
                System.arraycopy(abLongitude, 0, buffer, offset, abLongitude.length);
                offset += abLongitude.length;
                System.arraycopy(abAddress, 0, buffer, offset, abAddress.length);
                offset += abAddress.length;
                System.arraycopy(abJOdometer, 0, buffer, offset, abJOdometer.length);
                offset += abJOdometer.length;
                System.arraycopy(abDerivedOdometer, 0, buffer, offset, abDerivedOdometer.length);
                offset += abDerivedOdometer.length;
                System.arraycopy(abRemark, 0, buffer, offset, abRemark.length);
                offset += abRemark.length;
                System.arraycopy(abGuid, 0, buffer, offset, abGuid.length);
                offset += abGuid.length;
                System.arraycopy(abTimeZoneId, 0, buffer, offset, abTimeZoneId.length);
                offset += abTimeZoneId.length;
                System.arraycopy(abIsWaitingTime, 0, buffer, offset, abIsWaitingTime.length);
                offset += abIsWaitingTime.length;
                System.arraycopy(abHistoryFlag, 0, buffer, offset, abHistoryFlag.length);
                offset += abHistoryFlag.length;
                System.arraycopy(abIsHourly, 0, buffer, offset, abIsHourly.length);
                offset += abIsHourly.length;
                System.arraycopy(abIsViolation, 0, buffer, offset, abIsViolation.length);
                offset += abIsViolation.length;
                System.arraycopy(abIsRemark, 0, buffer, offset, abIsRemark.length);
                offset += abIsRemark.length;
                System.arraycopy(abIsUserGenerated, 0, buffer, offset, abIsUserGenerated.length);
                offset += abIsUserGenerated.length;
                System.arraycopy(abLastWeeklyResetDataTimeUtc, 0, buffer, offset, abLastWeeklyResetDataTimeUtc.length);
                offset += abLastWeeklyResetDataTimeUtc.length;
                System.arraycopy(abIsDrivingTimeExtended, 0, buffer, offset, abIsDrivingTimeExtended.length);
                offset += abIsDrivingTimeExtended.length;
                System.arraycopy(abViolationCode, 0, buffer, offset, abViolationCode.length);
                offset += abViolationCode.length;
                System.arraycopy(abDefer, 0, buffer, offset, abDefer.length);
                offset += abDefer.length;
            }
        }

        // The request-more flag is written after all records and corresponds to the optional
        // trailing byte the parser reads inside its try block.
        byte[] abRequestMore = SerialUtils.getBytes(statusChangeDownloadResponse.isRequestMore());
        System.arraycopy(abRequestMore, 0, buffer, offset, abRequestMore.length);
        offset += abRequestMore.length;
    }
}
