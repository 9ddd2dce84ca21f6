/*
 * Converts a status change insert request between a SerialStatusChangeInsertRequest object and a
 * flat byte layout that follows the base application packet data. One constructor wraps an
 * existing request for sending. The other decodes a request from a byte array, reading each field
 * in a fixed order and advancing the inherited offset after every read. getSizeOfBuffer adds each
 * field's encoded size to the base packet's size, and addMeToBuffer writes the base part and then
 * every field. The field sequence in the decoder, in getSizeOfBuffer and in the copy section of
 * addMeToBuffer must stay identical, or every later field is read from the wrong position.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialStatusChangeInsertRequest;
import com.briratro.redbull.serial.SerialUtils;

import org.joda.time.DateTime;

/**
 * Relies on the inherited buffer, offset and dataTypeVersion members: the decoder reads buffer
 * from offset, and addMeToBuffer writes buffer at offset, moving offset forward in both cases.
 */
public class StatusChangeInsertRequestPacket extends ApplicationPacket{

    /**
     * Set exactly once, by one of the two constructors. getSizeOfBuffer and addMeToBuffer
     * dereference it with no null check, so a packet built with a null request fails as soon as it
     * is sized or serialized.
     */
    private SerialStatusChangeInsertRequest hosStatusChangeInsertRequest;

    /**
     * Returns the held object itself, not a copy. Changes made through it after construction show
     * up in later calls to getSizeOfBuffer and addMeToBuffer.
     */
    public SerialStatusChangeInsertRequest getHosStatusChangeInsertRequest() {
		return hosStatusChangeInsertRequest;
	}

	/**
	 * Outgoing path: keeps a reference to the caller's request without copying it, and passes the
	 * StatusChangeInsertRequest type to the base packet.
	 */
	public StatusChangeInsertRequestPacket(SerialStatusChangeInsertRequest hosStatusChangeInsertRequest) {
		super(ApplicationPacketType.StatusChangeInsertRequest);

        // Only this sending constructor assigns dataTypeVersion. The decoding constructor leaves
        // it at whatever the base constructor sets.
        dataTypeVersion = 2;
        this.hosStatusChangeInsertRequest = hosStatusChangeInsertRequest;
	}

    /**
     * Incoming path. After the base constructor handles its part, this reads the request fields
     * from buffer, continuing from the inherited offset, and then builds a new request object from
     * them.
     */
    public StatusChangeInsertRequestPacket(byte[] byteArray, int start) {
        super(byteArray, start);

        // grab values from buffer
        short tokenSize = SerialUtils.toShort(buffer, offset); offset += 2;
        // Strings are read as a 2-byte length followed by that many bytes. For example, a
        // tokenSize of 5 consumes 7 bytes in total and moves offset forward by 7.
        String token = SerialUtils.toString(buffer, offset, tokenSize); offset += tokenSize;
        short deviceInfoSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String deviceInfo = SerialUtils.toString(buffer, offset, deviceInfoSize); offset += deviceInfoSize;

        // Account and driver ids are fixed 4-byte ints, so the reader always consumes 8 bytes
        // here.
        int accountId = SerialUtils.toInt(buffer, offset); offset += 4;
        int driverId = SerialUtils.toInt(buffer, offset); offset += 4;
        // Optional values use a 1-byte presence flag. The value bytes are read only when the flag
        // is true. A present co-driver id takes 5 bytes; an absent one takes 1 byte and leaves
        // coDriverId null.
        boolean hasCoDriverId = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Integer coDriverId = null;
        if (hasCoDriverId) {
            coDriverId = SerialUtils.toInt(buffer, offset);
            offset += 4;
        }
        // This field's position depends on the flag above, so dropping the conditional offset step
        // would shift every later read by 4 bytes.
        boolean isCoDriver = SerialUtils.toBoolean(buffer, offset); offset += 1;
        // The IMEI is an 8-byte long and the box type is a single byte, so these two steps advance
        // offset by 9.
        long boxImei = SerialUtils.toLong(buffer, offset); offset += 8;
        byte boxType = SerialUtils.toByte(buffer, offset); offset += 1;
        // Same presence-flag pattern as the co-driver id: 1 byte when absent, 5 bytes when
        // present.
        boolean hasVehicleId = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Integer vehicleId = null;
        if (hasVehicleId) {
            vehicleId = SerialUtils.toInt(buffer, offset);
            offset += 4;
        }
        // The status code is one byte. The status timestamp is mandatory and always takes 4 bytes,
        // unlike the optional timestamps read later.
        byte statusCode = SerialUtils.toByte(buffer, offset); offset += 1;
        DateTime statusDateTimeUtc = SerialUtils.toTimeType(buffer, offset); offset += 4;

        // Four length-prefixed strings in a fixed order. Each one costs 2 bytes plus its own
        // length, so four empty strings still take 8 bytes.
        short trailerNumberSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String trailerNumber = SerialUtils.toString(buffer, offset, trailerNumberSize); offset += trailerNumberSize;
        short truckNumberSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String truckNumber = SerialUtils.toString(buffer, offset, truckNumberSize); offset += truckNumberSize;
        short shippingDocumentNumberSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String shippingDocumentNumber = SerialUtils.toString(buffer, offset, shippingDocumentNumberSize); offset += shippingDocumentNumberSize;
        short commoditySize = SerialUtils.toShort(buffer, offset); offset += 2;
        String commodity = SerialUtils.toString(buffer, offset, commoditySize); offset += commoditySize;

        // Four optional floats follow, each with the flag-then-value pattern. If all four are
        // present they take 20 bytes; if all are absent they take 4.
        boolean hasLatitude = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Float latitude = null;
        if (hasLatitude) {
            latitude = SerialUtils.toFloat(buffer, offset);
            offset += 4;
        }
        boolean hasLongitude = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Float longitude = null;
        if (hasLongitude) {
            longitude = SerialUtils.toFloat(buffer, offset);
            offset += 4;
        }
        boolean hasJOdometer = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Float jOdometer = null;
        if (hasJOdometer) {
            jOdometer = SerialUtils.toFloat(buffer, offset);
            offset += 4;
        }
        boolean hasDerivedOdometer = SerialUtils.toBoolean(buffer, offset); offset += 1;
        Float derivedOdometer = null;
        if (hasDerivedOdometer) {
            derivedOdometer = SerialUtils.toFloat(buffer, offset);
            offset += 4;
        }

        // Remark and guid are length-prefixed strings. The writer sends an empty string in place
        // of null for both.
        short remarkSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String remark = SerialUtils.toString(buffer, offset, remarkSize); offset += remarkSize;
        short guidSize = SerialUtils.toShort(buffer, offset); offset += 2;
        String guid = SerialUtils.toString(buffer, offset, guidSize); offset += guidSize;

        // The read order here is startHour, then startMin, then ruleCycle. The copy section of
        // addMeToBuffer writes them in the same order.
        boolean isConfirmed = SerialUtils.toBoolean(buffer, offset); offset += 1;
        int timeZoneId = SerialUtils.toInt(buffer, offset); offset += 4;
        byte startHour = SerialUtils.toByte(buffer, offset); offset += 1;
        byte startMin = SerialUtils.toByte(buffer, offset); offset += 1;
        byte ruleCycle = SerialUtils.toByte(buffer, offset); offset += 1;
        boolean isWaitingTime = SerialUtils.toBoolean(buffer, offset); offset += 1;

        // Six 4-byte minute counters followed by two 2-byte codes take 28 bytes in total (6×4 +
        // 2×2).
        int dailyDrivingMinutesRemaining = SerialUtils.toInt(buffer, offset); offset += 4;
        int dailyDrivingMinutesUsed = SerialUtils.toInt(buffer, offset); offset += 4;
        int dailyOnDutyMinutesRemaining = SerialUtils.toInt(buffer, offset); offset += 4;
        int dailyOnDutyMinutesUsed = SerialUtils.toInt(buffer, offset); offset += 4;
        int weeklyOnDutyMinutesRemaining = SerialUtils.toInt(buffer, offset); offset += 4;
        int weeklyOnDutyMinutesUsed = SerialUtils.toInt(buffer, offset); offset += 4;
        short violationCode = SerialUtils.toShort(buffer, offset); offset += 2;
        short diagnosticCode = SerialUtils.toShort(buffer, offset); offset += 2;

        // Single byte, stored as read with no interpretation here.
        byte modificationFlag = SerialUtils.toByte(buffer, offset); offset += 1;

        // Four single-byte booleans, 4 bytes in total.
        boolean isHourly = SerialUtils.toBoolean(buffer, offset); offset += 1;
        boolean isViolation = SerialUtils.toBoolean(buffer, offset); offset += 1;
        boolean isRemark = SerialUtils.toBoolean(buffer, offset); offset += 1;
        boolean isUserGenerated = SerialUtils.toBoolean(buffer, offset); offset += 1;

        // Three optional timestamps. Each takes 1 byte when absent and 5 bytes (flag plus 4-byte
        // time) when present.
        boolean hasLastWeeklyResetDateTimeUtc = SerialUtils.toBoolean(buffer, offset); offset += 1;
        DateTime lastWeeklyResetDateTimeUtc = null;
        if (hasLastWeeklyResetDateTimeUtc) {
            lastWeeklyResetDateTimeUtc = SerialUtils.toTimeType(buffer, offset); offset += 4;
        }
        boolean hasGpsDateTimeUtc = SerialUtils.toBoolean(buffer, offset); offset += 1;
        DateTime gpsDateTimeUtc = null;
        if (hasGpsDateTimeUtc) {
            gpsDateTimeUtc = SerialUtils.toTimeType(buffer, offset); offset += 4;
        }
        boolean hasServerDateTimeUtc = SerialUtils.toBoolean(buffer, offset); offset += 1;
        DateTime serverDateTimeUtc = null;
        if (hasServerDateTimeUtc) {
            serverDateTimeUtc = SerialUtils.toTimeType(buffer, offset); offset += 4;
        }

        // The driving-time-extended flag takes 1 byte and defer is a 2-byte short.
        boolean isDrivingTimeExtended = SerialUtils.toBoolean(buffer, offset); offset += 1;
		short defer = SerialUtils.toShort(buffer, offset); offset += 2;

		// Business name and address are the last two length-prefixed strings. After them, offset
		// points just past the final field this packet reads.
		short businessNameSize = SerialUtils.toShort(buffer, offset); offset += 2;
		String businessName = SerialUtils.toString(buffer, offset, businessNameSize); offset += businessNameSize;
		short businessAddressSize = SerialUtils.toShort(buffer, offset); offset += 2;
		String businessAddress = SerialUtils.toString(buffer, offset, businessAddressSize); offset += businessAddressSize;

        // The request object is created only after every field has been read into locals. Absent
        // optional values reach their setters as null.
        hosStatusChangeInsertRequest = new SerialStatusChangeInsertRequest();
        hosStatusChangeInsertRequest.setToken(token);
        hosStatusChangeInsertRequest.setDeviceInfo(deviceInfo);
        hosStatusChangeInsertRequest.setAccountId(accountId);
        hosStatusChangeInsertRequest.setDriverId(driverId);
        hosStatusChangeInsertRequest.setCoDriverId(coDriverId);
        hosStatusChangeInsertRequest.setCoDriver(isCoDriver);
        hosStatusChangeInsertRequest.setBoxImei(boxImei);
        hosStatusChangeInsertRequest.setBoxType(boxType);
        hosStatusChangeInsertRequest.setVehicleId(vehicleId);
        hosStatusChangeInsertRequest.setStatusCode(statusCode);
        hosStatusChangeInsertRequest.setStatusDateTimeUtc(statusDateTimeUtc);
        hosStatusChangeInsertRequest.setTrailerNumber(trailerNumber);
        hosStatusChangeInsertRequest.setTruckNumber(truckNumber);
        hosStatusChangeInsertRequest.setShippingDocumentNumber(shippingDocumentNumber);
        hosStatusChangeInsertRequest.setCommodity(commodity);
        hosStatusChangeInsertRequest.setLatitude(latitude);
        hosStatusChangeInsertRequest.setLongitude(longitude);
        hosStatusChangeInsertRequest.setjOdometer(jOdometer);
        hosStatusChangeInsertRequest.setDerivedOdometer(derivedOdometer);
        // Both calls below use the name setRemark. The one here passes the decoded remark string;
        // the one further down passes the isRemark boolean.
        hosStatusChangeInsertRequest.setRemark(remark);
        hosStatusChangeInsertRequest.setGuid(guid);
        hosStatusChangeInsertRequest.setConfirmed(isConfirmed);
        hosStatusChangeInsertRequest.setTimeZoneId(timeZoneId);
        hosStatusChangeInsertRequest.setStartHour(startHour);
        hosStatusChangeInsertRequest.setStartMin(startMin);
        hosStatusChangeInsertRequest.setRuleCycle(ruleCycle);
        hosStatusChangeInsertRequest.setWaitingTime(isWaitingTime);

        hosStatusChangeInsertRequest.setDailyDrivingMinutesRemaining(dailyDrivingMinutesRemaining);
        hosStatusChangeInsertRequest.setDailyDrivingMinutesUsed(dailyDrivingMinutesUsed);
        hosStatusChangeInsertRequest.setDailyOnDutyMinutesRemaining(dailyOnDutyMinutesRemaining);
        hosStatusChangeInsertRequest.setDailyOnDutyMinutesUsed(dailyOnDutyMinutesUsed);
        hosStatusChangeInsertRequest.setWeeklyOnDutyMinutesRemaining(weeklyOnDutyMinutesRemaining);
        hosStatusChangeInsertRequest.setWeeklyOnDutyMinutesUsed(weeklyOnDutyMinutesUsed);
        hosStatusChangeInsertRequest.setViolationCode(violationCode);
        hosStatusChangeInsertRequest.setDiagnosticCode(diagnosticCode);

        hosStatusChangeInsertRequest.setModificationFlag(modificationFlag);

        // These four booleans are stored in the same order in which they were read.
        hosStatusChangeInsertRequest.setHourly(isHourly);
        hosStatusChangeInsertRequest.setViolation(isViolation);
        hosStatusChangeInsertRequest.setRemark(isRemark);
        hosStatusChangeInsertRequest.setUserGenerated(isUserGenerated);

        // Any of these three may be null, when their presence flag was false.
        hosStatusChangeInsertRequest.setLastWeeklyResetDateTimeUtc(lastWeeklyResetDateTimeUtc);
        hosStatusChangeInsertRequest.setGpsDateTimeUtc(gpsDateTimeUtc);
        hosStatusChangeInsertRequest.setServerDateTimeUtc(serverDateTimeUtc);

        hosStatusChangeInsertRequest.setDrivingTimeExtended(isDrivingTimeExtended);
		hosStatusChangeInsertRequest.setDefer(defer);

		hosStatusChangeInsertRequest.setBusinessName(businessName);
		hosStatusChangeInsertRequest.setBusinessAddress(businessAddress);
    }

    /**
     * Returns the base packet size plus the encoded size of every request field. If a field is
     * added to the layout, its size must be added here as well as in the decoder and in
     * addMeToBuffer.
     */
    @Override
    public int getSizeOfBuffer() {
        int size = super.getSizeOfBuffer();

        // Token and device info are passed through as-is. Unlike remark and guid below, they get
        // no null replacement.
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getToken());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getDeviceInfo());

        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getAccountId());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDriverId());
        // Nullable sizes account for the presence flag. By the decoder's layout, a present Integer
        // costs 5 bytes and an absent one costs 1.
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getCoDriverId());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isCoDriver());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getBoxImei());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getBoxType());
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getVehicleId());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getStatusCode());
        // The mandatory status timestamp is sized without a presence flag, matching the fixed
        // 4-byte read in the decoder.
        size += SerialUtils.getTimeTypeSize(hosStatusChangeInsertRequest.getStatusDateTimeUtc());

        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getTrailerNumber());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getTruckNumber());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getShippingDocumentNumber());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getCommodity());

        // Four nullable floats. By the reader's layout each is 1 or 5 bytes.
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getLatitude());
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getLongitude());
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getjOdometer());
        size += SerialUtils.getNullableSize(hosStatusChangeInsertRequest.getDerivedOdometer());

        // A null remark or guid is sized as an empty string. addMeToBuffer makes the same
        // substitution, so the computed size and the bytes actually written agree.
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getRemark() == null ? "": hosStatusChangeInsertRequest.getRemark());
        size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getGuid() == null ? "": hosStatusChangeInsertRequest.getGuid());

        // Single-byte and 4-byte fields. Their sizes do not depend on their values.
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isConfirmed());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getTimeZoneId());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getStartHour());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getStartMin());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getRuleCycle());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isWaitingTime());

        // By the reader's layout, these eight fields account for 28 bytes.
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDailyDrivingMinutesRemaining());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDailyDrivingMinutesUsed());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDailyOnDutyMinutesRemaining());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDailyOnDutyMinutesUsed());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getWeeklyOnDutyMinutesRemaining());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getWeeklyOnDutyMinutesUsed());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getViolationCode());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDiagnosticCode());

        size += SerialUtils.getSize(hosStatusChangeInsertRequest.getModificationFlag());

        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isHourly());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isViolation());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isRemark());
        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isUserGenerated());

        // Nullable timestamps are sized as a flag plus an optional 4-byte time.
        size += SerialUtils.getNullableTimeTypeSize(hosStatusChangeInsertRequest.getLastWeeklyResetDateTimeUtc());
        size += SerialUtils.getNullableTimeTypeSize(hosStatusChangeInsertRequest.getGpsDateTimeUtc());
        size += SerialUtils.getNullableTimeTypeSize(hosStatusChangeInsertRequest.getServerDateTimeUtc());

        size += SerialUtils.getSize(hosStatusChangeInsertRequest.isDrivingTimeExtended());
		// defer is a short, so by the reader's layout it adds 2 bytes.
		size += SerialUtils.getSize(hosStatusChangeInsertRequest.getDefer());
		size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getBusinessName());
		size += SerialUtils.getCharStringSize(hosStatusChangeInsertRequest.getBusinessAddress());

        // The total is the base size plus all request fields, covering everything addMeToBuffer
        // writes.
        return size;
    }

    /**
     * The base part is written first; this method then appends the request fields starting at the
     * resulting offset. System.arraycopy throws if buffer lacks room from offset, so buffer must
     * already hold at least the bytes counted by getSizeOfBuffer.
     */
    @Override
    public void addMeToBuffer() {
        super.addMeToBuffer();

        // Every field is encoded into its own array first, and all copying happens afterward. The
        // order in which these arrays are built does not affect the output; only the order of the
        // copies does.
        byte[] abToken = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getToken());
        byte[] abDeviceInfo = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getDeviceInfo());

        byte[] abAccountId = SerialUtils.getBytes(hosStatusChangeInsertRequest.getAccountId());
        byte[] abDriverId = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDriverId());
        // A nullable encoding yields arrays of different lengths depending on presence, so every
        // copy below advances offset by the array's actual length.
        byte[] abCoDriverId = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getCoDriverId());
        byte[] abIsCoDriver = SerialUtils.getBytes(hosStatusChangeInsertRequest.isCoDriver());
        byte[] abBoxIMEI = SerialUtils.getBytes(hosStatusChangeInsertRequest.getBoxImei());
        byte[] abBoxType = SerialUtils.getBytes(hosStatusChangeInsertRequest.getBoxType());
        byte[] abVehicleId = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getVehicleId());
        byte[] abStatusCode = SerialUtils.getBytes(hosStatusChangeInsertRequest.getStatusCode());
        // The mandatory timestamp uses the non-nullable encoding, matching the decoder's fixed
        // 4-byte read.
        byte[] abStatusDateTimeUtc = SerialUtils.getTimeTypeBytes(hosStatusChangeInsertRequest.getStatusDateTimeUtc());

        byte[] abTrailerNumber = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getTrailerNumber());
        byte[] abTruckNumber = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getTruckNumber());
        byte[] abShippingDocumentNumber = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getShippingDocumentNumber());
        byte[] abCommodity = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getCommodity());

        byte[] abLatitude = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getLatitude());
        byte[] abLongitude = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getLongitude());
        byte[] abJOdometer = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getjOdometer());
        byte[] abDerivedOdometer = SerialUtils.getNullableBytes(hosStatusChangeInsertRequest.getDerivedOdometer());

        // Null becomes an empty string here, using the same substitution as getSizeOfBuffer.
        byte[] abRemark = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getRemark() == null ? "": hosStatusChangeInsertRequest.getRemark());
        byte[] abGuid = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getGuid() == null ? "": hosStatusChangeInsertRequest.getGuid());

        byte[] abIsConfirmed = SerialUtils.getBytes(hosStatusChangeInsertRequest.isConfirmed());
        byte[] abTimeZoneId = SerialUtils.getBytes(hosStatusChangeInsertRequest.getTimeZoneId());
        // ruleCycle is encoded before startHour and startMin here, but the copies below place
        // startHour, then startMin, then ruleCycle, which is the order the decoder reads.
        byte[] abRuleCycle = SerialUtils.getBytes(hosStatusChangeInsertRequest.getRuleCycle());
        byte[] abStartHour = SerialUtils.getBytes(hosStatusChangeInsertRequest.getStartHour());
        byte[] abStartMin = SerialUtils.getBytes(hosStatusChangeInsertRequest.getStartMin());
        byte[] abIsWaitingTime = SerialUtils.getBytes(hosStatusChangeInsertRequest.isWaitingTime());

        byte[] abDailyDrivingMinutesRemaining = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDailyDrivingMinutesRemaining());
        byte[] abDailyDrivingMinutesUsed = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDailyDrivingMinutesUsed());
        byte[] abDailyOnDutyMinutesRemaining = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDailyOnDutyMinutesRemaining());
        byte[] abDailyOnDutyMinutesUsed = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDailyOnDutyMinutesUsed());
        byte[] abWeeklyOnDutyMinutesRemaining = SerialUtils.getBytes(hosStatusChangeInsertRequest.getWeeklyOnDutyMinutesRemaining());
        byte[] abWeeklyOnDutyMinutesUsed = SerialUtils.getBytes(hosStatusChangeInsertRequest.getWeeklyOnDutyMinutesUsed());
        byte[] abViolationCode = SerialUtils.getBytes(hosStatusChangeInsertRequest.getViolationCode());
        byte[] abDiagnosticCode = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDiagnosticCode());

        byte[] abModificationFlag = SerialUtils.getBytes(hosStatusChangeInsertRequest.getModificationFlag());

        byte[] abIsHourly = SerialUtils.getBytes(hosStatusChangeInsertRequest.isHourly());
        byte[] abIsViolation = SerialUtils.getBytes(hosStatusChangeInsertRequest.isViolation());
        byte[] abIsRemark = SerialUtils.getBytes(hosStatusChangeInsertRequest.isRemark());
        byte[] abIsUserGenerated = SerialUtils.getBytes(hosStatusChangeInsertRequest.isUserGenerated());

        // Each optional timestamp becomes either a bare flag or a flag followed by the time bytes.
        byte[] abLastWeeklyResetDateTimeUtc = SerialUtils.getNullableTimeTypeBytes(hosStatusChangeInsertRequest.getLastWeeklyResetDateTimeUtc());
        byte[] abGpsDateTimeUtc = SerialUtils.getNullableTimeTypeBytes(hosStatusChangeInsertRequest.getGpsDateTimeUtc());
        byte[] abServerDateTimeUtc = SerialUtils.getNullableTimeTypeBytes(hosStatusChangeInsertRequest.getServerDateTimeUtc());

        byte[] abIsDrivingTimeExtended = SerialUtils.getBytes(hosStatusChangeInsertRequest.isDrivingTimeExtended());
        // Despite the name, this holds defer, a short, not a boolean.
        byte[] abIsDefer = SerialUtils.getBytes(hosStatusChangeInsertRequest.getDefer());

		// Business name and address are encoded last, matching their final position in the
		// decoder.
		byte[] abBusinessName = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getBusinessName());
		byte[] abBusinessAddress = SerialUtils.getCharStringBytes(hosStatusChangeInsertRequest.getBusinessAddress());

        // Insert to buffer
        System.arraycopy(abToken, 0, buffer, offset, abToken.length); offset += abToken.length;
        System.arraycopy(abDeviceInfo, 0, buffer, offset, abDeviceInfo.length); offset += abDeviceInfo.length;

        System.arraycopy(abAccountId, 0, buffer, offset, abAccountId.length); offset += abAccountId.length;
        System.arraycopy(abDriverId, 0, buffer, offset, abDriverId.length); offset += abDriverId.length;
        // Copies 1 byte if the co-driver id is absent and 5 bytes if it is present, so later
        // fields move accordingly.
        System.arraycopy(abCoDriverId, 0, buffer, offset, abCoDriverId.length); offset += abCoDriverId.length;
        System.arraycopy(abIsCoDriver, 0, buffer, offset, abIsCoDriver.length); offset += abIsCoDriver.length;
        System.arraycopy(abBoxIMEI, 0, buffer, offset, abBoxIMEI.length); offset += abBoxIMEI.length;
        System.arraycopy(abBoxType, 0, buffer, offset, abBoxType.length); offset += abBoxType.length;
        System.arraycopy(abVehicleId, 0, buffer, offset, abVehicleId.length); offset += abVehicleId.length;
        System.arraycopy(abStatusCode, 0, buffer, offset, abStatusCode.length); offset += abStatusCode.length;
        System.arraycopy(abStatusDateTimeUtc, 0, buffer, offset, abStatusDateTimeUtc.length); offset += abStatusDateTimeUtc.length;

        System.arraycopy(abTrailerNumber, 0, buffer, offset, abTrailerNumber.length); offset += abTrailerNumber.length;
        System.arraycopy(abTruckNumber, 0, buffer, offset, abTruckNumber.length); offset += abTruckNumber.length;
        System.arraycopy(abShippingDocumentNumber, 0, buffer, offset, abShippingDocumentNumber.length); offset += abShippingDocumentNumber.length;
        System.arraycopy(abCommodity, 0, buffer, offset, abCommodity.length); offset += abCommodity.length;

        // Each optional float writes its flag, and its value only when present, so the decoder's
        // conditional reads line up with these bytes.
        System.arraycopy(abLatitude, 0, buffer, offset, abLatitude.length); offset += abLatitude.length;
        System.arraycopy(abLongitude, 0, buffer, offset, abLongitude.length); offset += abLongitude.length;
        System.arraycopy(abJOdometer, 0, buffer, offset, abJOdometer.length); offset += abJOdometer.length;
        System.arraycopy(abDerivedOdometer, 0, buffer, offset, abDerivedOdometer.length); offset += abDerivedOdometer.length;

        System.arraycopy(abRemark, 0, buffer, offset, abRemark.length); offset += abRemark.length;
        System.arraycopy(abGuid, 0, buffer, offset, abGuid.length); offset += abGuid.length;

        System.arraycopy(abIsConfirmed, 0, buffer, offset, abIsConfirmed.length); offset += abIsConfirmed.length;
        System.arraycopy(abTimeZoneId, 0, buffer, offset, abTimeZoneId.length); offset += abTimeZoneId.length;
        // startHour and startMin are written before ruleCycle, matching the decoder, even though
        // their arrays were built in a different order.
        System.arraycopy(abStartHour, 0, buffer, offset, abStartHour.length); offset += abStartHour.length;
        System.arraycopy(abStartMin, 0, buffer, offset, abStartMin.length); offset += abStartMin.length;
        System.arraycopy(abRuleCycle, 0, buffer, offset, abRuleCycle.length); offset += abRuleCycle.length;
        System.arraycopy(abIsWaitingTime, 0, buffer, offset, abIsWaitingTime.length); offset += abIsWaitingTime.length;

        // These eight copies write the minute counters and the two codes in the order the decoder
        // reads them.
        System.arraycopy(abDailyDrivingMinutesRemaining, 0, buffer, offset, abDailyDrivingMinutesRemaining.length); offset += abDailyDrivingMinutesRemaining.length;
        System.arraycopy(abDailyDrivingMinutesUsed, 0, buffer, offset, abDailyDrivingMinutesUsed.length); offset += abDailyDrivingMinutesUsed.length;
        System.arraycopy(abDailyOnDutyMinutesRemaining, 0, buffer, offset, abDailyOnDutyMinutesRemaining.length); offset += abDailyOnDutyMinutesRemaining.length;
        System.arraycopy(abDailyOnDutyMinutesUsed, 0, buffer, offset, abDailyOnDutyMinutesUsed.length); offset += abDailyOnDutyMinutesUsed.length;
        System.arraycopy(abWeeklyOnDutyMinutesRemaining, 0, buffer, offset, abWeeklyOnDutyMinutesRemaining.length); offset += abWeeklyOnDutyMinutesRemaining.length;
        System.arraycopy(abWeeklyOnDutyMinutesUsed, 0, buffer, offset, abWeeklyOnDutyMinutesUsed.length); offset += abWeeklyOnDutyMinutesUsed.length;
        System.arraycopy(abViolationCode, 0, buffer, offset, abViolationCode.length); offset += abViolationCode.length;
        System.arraycopy(abDiagnosticCode, 0, buffer, offset, abDiagnosticCode.length); offset += abDiagnosticCode.length;

        System.arraycopy(abModificationFlag, 0, buffer, offset, abModificationFlag.length); offset += abModificationFlag.length;

        System.arraycopy(abIsHourly, 0, buffer, offset, abIsHourly.length); offset += abIsHourly.length;
        System.arraycopy(abIsViolation, 0, buffer, offset, abIsViolation.length); offset += abIsViolation.length;
        System.arraycopy(abIsRemark, 0, buffer, offset, abIsRemark.length); offset += abIsRemark.length;
        System.arraycopy(abIsUserGenerated, 0, buffer, offset, abIsUserGenerated.length); offset += abIsUserGenerated.length;

        // The optional timestamps are copied with whatever length their nullable encoding
        // produced.
        System.arraycopy(abLastWeeklyResetDateTimeUtc, 0, buffer, offset, abLastWeeklyResetDateTimeUtc.length); offset += abLastWeeklyResetDateTimeUtc.length;
        System.arraycopy(abGpsDateTimeUtc, 0, buffer, offset, abGpsDateTimeUtc.length); offset += abGpsDateTimeUtc.length;
        System.arraycopy(abServerDateTimeUtc, 0, buffer, offset, abServerDateTimeUtc.length); offset += abServerDateTimeUtc.length;

        System.arraycopy(abIsDrivingTimeExtended, 0, buffer, offset, abIsDrivingTimeExtended.length); offset += abIsDrivingTimeExtended.length;
		// defer is written after the driving-time-extended flag, matching the decoder's read
		// sequence.
		System.arraycopy(abIsDefer, 0, buffer, offset, abIsDefer.length ); offset += abIsDefer.length;

		System.arraycopy(abBusinessName, 0, buffer, offset, abBusinessName.length); offset += abBusinessName.length;
		// After the final copy, offset points just past the business address, where this packet's
		// data ends.
		System.arraycopy(abBusinessAddress, 0, buffer, offset, abBusinessAddress.length); offset += abBusinessAddress.length;
    }
}
