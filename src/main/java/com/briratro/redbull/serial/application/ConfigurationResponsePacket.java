/*
 * Carries a configuration response as an application packet, either wrapping a ready response for
 * sending (tagged version 1) or parsing one from bytes after the base header. The body is a fixed
 * sequence of status and settings values, optional values each behind a one-byte presence flag,
 * strings with 2-byte lengths, a 2-byte count of time zone records and the records themselves, and
 * then a business name and address for version 1 and above. The parsing constructor and
 * addMeToBuffer walk that sequence in the same order over the inherited buffer and offset, and
 * getSizeOfBuffer counts the same fields. A new field has to go in the same place in all three.
 */
package com.briratro.redbull.serial.application;

import com.briratro.redbull.serial.SerialConfigurationResponse;
import com.briratro.redbull.serial.SerialTimeZone;
import com.briratro.redbull.serial.SerialUtils;

import java.util.ArrayList;

public class ConfigurationResponsePacket extends ApplicationPacket {
	private SerialConfigurationResponse configurationResponse;

	public SerialConfigurationResponse getConfigurationResponse() {
		return configurationResponse;
	}
	
    public ConfigurationResponsePacket(SerialConfigurationResponse configurationResponse) {
        super(ApplicationPacketType.ConfigurationResponse);
        dataTypeVersion = 1;
        
        this.configurationResponse = configurationResponse;
    }

    public ConfigurationResponsePacket(byte[] byteArray, int start) {
		super(byteArray, start);
		
		configurationResponse = new SerialConfigurationResponse();

		// Versions 0 and above share the base layout, and only the trailing business fields depend
		// on the version. A negative version throws.
		if (dataTypeVersion >= 0) {
			// Fixed-width fields such as this 2-byte short are read without a bounds check. Only
			// the string lengths go through checkLength.
			short httpStatusCode = SerialUtils.toShort(buffer, offset);
			offset += 2;
			
			short s3BucketSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(s3BucketSize);
			String s3Bucket = SerialUtils.toString(buffer, offset, s3BucketSize);
			offset += s3BucketSize;
			
			short countryCode = SerialUtils.toShort(buffer, offset);
			offset += 2;
			
			byte distanceUnits = SerialUtils.toByte(buffer, offset);
			offset += 1;
			
			boolean demoMode = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			
			boolean disableHosWarnings = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			
			byte ruleSet = SerialUtils.toByte(buffer, offset);
			offset += 1;
			
			// Each optional value sits behind a one-byte flag, and its bytes follow only when the
			// flag is true. An absent US DOT number therefore takes 1 byte and a present one takes
			// 5, and the setter receives null when it is absent.
			boolean hasUsDotNumber = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			
			Integer usDotNumber = null;
			if (hasUsDotNumber) {
				usDotNumber = SerialUtils.toInt(buffer, offset);
				offset += 4;
			}
			
			short carrierNameSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(carrierNameSize);
			String carrierName = SerialUtils.toString(buffer, offset, carrierNameSize);
			offset += carrierNameSize;
			
			short carrierHomeTerminalSize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(carrierHomeTerminalSize);
			String carrierHomeTerminal = SerialUtils.toString(buffer, offset, carrierHomeTerminalSize);
			offset += carrierHomeTerminalSize;
			
			byte ruleCycle = SerialUtils.toByte(buffer, offset);
			offset += 1;
			
			// Start hour and start minute carry separate flags, so either one can be present
			// without the other.
			boolean hasStartHour = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			
			Byte startHour = null;
			if (hasStartHour) {
				startHour = SerialUtils.toByte(buffer, offset);
				offset += 1;
			}
			
			boolean hasStartMin = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			Byte startMin = null;
			if (hasStartMin) {
				startMin = SerialUtils.toByte(buffer, offset);
				offset += 1;
			}
			
			short commoditySize = SerialUtils.toShort(buffer, offset);
			offset += 2;
			checkLength(commoditySize);
			String commodity = SerialUtils.toString(buffer, offset, commoditySize);
			offset += commoditySize;
			
			boolean hasTimezoneId = SerialUtils.toBoolean(buffer, offset);
			offset += 1;
			
			Integer timezoneId = null;
			if (hasTimezoneId) {
				timezoneId = SerialUtils.toInt(buffer, offset);
				offset += 4;
			}
			
			// The record count is read here, but the records come only after the scalar fields are
			// stored. Because the count is a short, a negative value makes the loop below run zero
			// times.
			short timeZoneSize = SerialUtils.toShort(buffer, offset);
			offset += 2;

			configurationResponse.setStatusCode(httpStatusCode);
			configurationResponse.setS3Bucket(s3Bucket);
			configurationResponse.setCountryCode(countryCode);
			configurationResponse.setDistanceUnits(distanceUnits);
			configurationResponse.setDemoMode(demoMode);
			configurationResponse.setDisableHosWarnings(disableHosWarnings);
			configurationResponse.setRuleSet(ruleSet);
			configurationResponse.setUsDotNumber(usDotNumber);
			configurationResponse.setCarrierName(carrierName);
			configurationResponse.setCarrierHomeTerminal(carrierHomeTerminal);
			configurationResponse.setRuleCycle(ruleCycle);
			configurationResponse.setStartHour(startHour);
			configurationResponse.setStartMin(startMin);
			configurationResponse.setCommodity(commodity);
			configurationResponse.setTimezoneId(timezoneId);
			// A new list is set whatever the count, so getTimeZones returns a list after parsing
			// even when there are zero records.
			configurationResponse.setTimeZones(new ArrayList<SerialTimeZone>());
			
			// Each record is a 4-byte id, a length-prefixed name, a length-prefixed display string
			// and a 1-byte DST flag. Records are appended in wire order.
			for (int i = 0; i < timeZoneSize; i++) {
				int timeZoneId = SerialUtils.toInt(buffer, offset);
				offset += 4;
				
				short timeZoneNameSize = SerialUtils.toShort(buffer, offset);
				offset += 2;
				checkLength(timeZoneNameSize);
				String timeZoneName = SerialUtils.toString(buffer, offset, timeZoneNameSize);
				offset += timeZoneNameSize;
				
				short timeZoneDisplaySize = SerialUtils.toShort(buffer, offset);
				offset += 2;
				checkLength(timeZoneDisplaySize);
				String timeZoneDisplay = SerialUtils.toString(buffer, offset, timeZoneDisplaySize);
				offset += timeZoneDisplaySize;
				
				boolean useDst = SerialUtils.toBoolean(buffer, offset);
				offset += 1;
				
				SerialTimeZone timeZone = new SerialTimeZone();
				timeZone.setTimeZoneId(timeZoneId);
				timeZone.setTimeZoneName(timeZoneName);
				timeZone.setTimeZoneDisplay(timeZoneDisplay);
				timeZone.setUseDst(useDst);
				
				configurationResponse.getTimeZones().add(timeZone);
			}
			
			// Version 1 and above append the business name and then the business address after the
			// time zone records. Version 0 leaves both unset.
			if (dataTypeVersion >= 1) {
				short businessNameSize = SerialUtils.toShort(buffer, offset);
				offset += 2;
				checkLength(businessNameSize);
				String businessName = SerialUtils.toString(buffer, offset, businessNameSize);
				offset += businessNameSize;
				configurationResponse.setBusinessName(businessName);
				
				short businessAddressSize = SerialUtils.toShort(buffer, offset);
				offset += 2;
				checkLength(businessAddressSize);
				String businessAddress = SerialUtils.toString(buffer, offset, businessAddressSize);
				offset += businessAddressSize;
				configurationResponse.setBusinessAddress(businessAddress);
			}
		} else {
			throw new IllegalArgumentException("Unknown Configuration Response Version: " + dataTypeVersion);
		}
	}

	/**
	 * Rejects negative lengths and lengths that run past the buffer end. For a 30-byte buffer at
	 * offset 25, a length of 5 passes because it ends at exactly 30, while a length of 6 throws.
	 */
	private void checkLength(int length) {
		if (length < 0 || offset + length > buffer.length) {
			throw new IllegalArgumentException("Invalid field length: " + length);
		}
	}

	@Override
    public int getSizeOfBuffer() {
        // Sums the same fields addMeToBuffer writes. The business fields are added in the opposite
        // order, which does not change the total.
        int size = super.getSizeOfBuffer();

        size += SerialUtils.getSize(configurationResponse.getStatusCode());
        size += SerialUtils.getCharStringSize(configurationResponse.getS3Bucket());
        size += SerialUtils.getSize(configurationResponse.getCountryCode());
        size += SerialUtils.getSize(configurationResponse.getDistanceUnits());
        size += SerialUtils.getSize(configurationResponse.isDemoMode());
        size += SerialUtils.getSize(configurationResponse.isDisableHosWarnings());
        size += SerialUtils.getSize(configurationResponse.getRuleSet());
        // In the parser's layout, these four optional fields take 4 flag bytes when all are absent
        // and 14 bytes when all are present: 5 for the US DOT number, 2 each for start hour and
        // start minute, and 5 for the timezone id.
        size += SerialUtils.getNullableSize(configurationResponse.getUsDotNumber());
        size += SerialUtils.getCharStringSize(configurationResponse.getCarrierName());
        size += SerialUtils.getCharStringSize(configurationResponse.getCarrierHomeTerminal());
        size += SerialUtils.getSize(configurationResponse.getRuleCycle());
        size += SerialUtils.getNullableSize(configurationResponse.getStartHour());
        size += SerialUtils.getNullableSize(configurationResponse.getStartMin());
        size += SerialUtils.getCharStringSize(configurationResponse.getCommodity());
        size += SerialUtils.getNullableSize(configurationResponse.getTimezoneId());
        size += 2; // timezoneCount
        
        // A null list adds only the count bytes. Each record adds its 4-byte id, two strings and a
        // 1-byte DST flag.
        if (configurationResponse.getTimeZones() != null) {
	        for (SerialTimeZone timeZone : configurationResponse.getTimeZones()) {
	        	size += SerialUtils.getSize(timeZone.getTimeZoneId());
	        	size += SerialUtils.getCharStringSize(timeZone.getTimeZoneName());
	        	size += SerialUtils.getCharStringSize(timeZone.getTimeZoneDisplay());
	        	size += SerialUtils.getSize(timeZone.isUseDst());
	        }
        }
        
        // This is the same version test addMeToBuffer uses, and for integer versions it matches
        // the reader's test of 1 or more.
        if (dataTypeVersion > 0) {
            size += SerialUtils.getCharStringSize(configurationResponse.getBusinessAddress());
            size += SerialUtils.getCharStringSize(configurationResponse.getBusinessName());
        }
        
        return size;
    }
    
    @Override
    public void addMeToBuffer() {
        // The base header is written first. Each field is then encoded into its own array, so
        // offset advances by exactly that array's length.
        super.addMeToBuffer();

		byte[] abHttpStatusCode = SerialUtils.getBytes(configurationResponse.getStatusCode());
        byte[] abS3Bucket = SerialUtils.getCharStringBytes(configurationResponse.getS3Bucket());
        byte[] abCountryCode = SerialUtils.getBytes(configurationResponse.getCountryCode());
        byte[] abDistanceUnits = SerialUtils.getBytes(configurationResponse.getDistanceUnits());
        byte[] abDemoMode = SerialUtils.getBytes(configurationResponse.isDemoMode());
        byte[] abDisableHosWarnings = SerialUtils.getBytes(configurationResponse.isDisableHosWarnings());
        byte[] abRuleSet = SerialUtils.getBytes(configurationResponse.getRuleSet());
        byte[] abUsDotNumber = SerialUtils.getNullableBytes(configurationResponse.getUsDotNumber());
        byte[] abCarrierName = SerialUtils.getCharStringBytes(configurationResponse.getCarrierName());
        byte[] abCarrierHomeTerminal = SerialUtils.getCharStringBytes(configurationResponse.getCarrierHomeTerminal());
        byte[] abRuleCycle = SerialUtils.getBytes(configurationResponse.getRuleCycle());
        byte[] abStartHour = SerialUtils.getNullableBytes(configurationResponse.getStartHour());
        byte[] abStartMin = SerialUtils.getNullableBytes(configurationResponse.getStartMin());
        byte[] abCommodity = SerialUtils.getCharStringBytes(configurationResponse.getCommodity());
        byte[] abTimezoneId = SerialUtils.getNullableBytes(configurationResponse.getTimezoneId());

        // The copy order below is the wire order the parsing constructor reads, and it places the
        // time zone count after the timezone id.
        System.arraycopy(abHttpStatusCode, 0, buffer, offset, abHttpStatusCode.length);
        offset += abHttpStatusCode.length;
        
        System.arraycopy(abS3Bucket, 0, buffer, offset, abS3Bucket.length);
        offset += abS3Bucket.length;

        System.arraycopy(abCountryCode, 0, buffer, offset, abCountryCode.length);
        offset += abCountryCode.length;

        System.arraycopy(abDistanceUnits, 0, buffer, offset, abDistanceUnits.length);
        offset += abDistanceUnits.length;
        
        System.arraycopy(abDemoMode, 0, buffer, offset, abDemoMode.length);
        offset += abDemoMode.length;
        
        System.arraycopy(abDisableHosWarnings, 0, buffer, offset, abDisableHosWarnings.length);
        offset += abDisableHosWarnings.length;
        
        System.arraycopy(abRuleSet, 0, buffer, offset, abRuleSet.length);
        offset += abRuleSet.length;
        
        System.arraycopy(abUsDotNumber, 0, buffer, offset, abUsDotNumber.length);
        offset += abUsDotNumber.length;
        
        System.arraycopy(abCarrierName, 0, buffer, offset, abCarrierName.length);
        offset += abCarrierName.length;
        
        System.arraycopy(abCarrierHomeTerminal, 0, buffer, offset, abCarrierHomeTerminal.length);
        offset += abCarrierHomeTerminal.length;
        
        System.arraycopy(abRuleCycle, 0, buffer, offset, abRuleCycle.length);
        offset += abRuleCycle.length;
        
        System.arraycopy(abStartHour, 0, buffer, offset, abStartHour.length);
        offset += abStartHour.length;
        
        System.arraycopy(abStartMin, 0, buffer, offset, abStartMin.length);
        offset += abStartMin.length;
        
        System.arraycopy(abCommodity, 0, buffer, offset, abCommodity.length);
        offset += abCommodity.length;
        
        System.arraycopy(abTimezoneId, 0, buffer, offset, abTimezoneId.length);
        offset += abTimezoneId.length;
        
        // A null list is written as a count of 0 with no records, and the reader turns that into
        // an empty list. The list size is narrowed to a short before encoding.
        short count = (short) (configurationResponse.getTimeZones() != null ? configurationResponse.getTimeZones().size() : 0);
        byte[] abCount = SerialUtils.getBytes(count);
        System.arraycopy(abCount, 0, buffer, offset, abCount.length);
        offset += abCount.length;
        
        if (configurationResponse.getTimeZones() != null) {
	        // Each record is written as id, name, display string and DST flag, matching the
	        // parsing loop.
	        for (SerialTimeZone timeZone : configurationResponse.getTimeZones()) {
				byte[] abTimeZoneId = SerialUtils.getBytes(timeZone.getTimeZoneId());
				byte[] abTimeZoneName = SerialUtils.getCharStringBytes(timeZone.getTimeZoneName());
				byte[] abTimeZoneDisplay = SerialUtils.getCharStringBytes(timeZone.getTimeZoneDisplay());
				byte[] abUseDst = SerialUtils.getBytes(timeZone.isUseDst());
	
		        System.arraycopy(abTimeZoneId, 0, buffer, offset, abTimeZoneId.length);
		        offset += abTimeZoneId.length;
		        
		        System.arraycopy(abTimeZoneName, 0, buffer, offset, abTimeZoneName.length);
		        offset += abTimeZoneName.length;
		        
		        System.arraycopy(abTimeZoneDisplay, 0, buffer, offset, abTimeZoneDisplay.length);
		        offset += abTimeZoneDisplay.length;

		        System.arraycopy(abUseDst, 0, buffer, offset, abUseDst.length);
		        offset += abUseDst.length;
	        }
        }
        
        // The name goes before the address because the reader takes them in that order. The
        // sending constructor sets version 1, so packets built for sending include both fields.
        if (dataTypeVersion > 0) {
			byte[] abBusinessName = SerialUtils.getCharStringBytes(configurationResponse.getBusinessName());
			byte[] abBusinessAddress = SerialUtils.getCharStringBytes(configurationResponse.getBusinessAddress());
	
	        System.arraycopy(abBusinessName, 0, buffer, offset, abBusinessName.length);
	        offset += abBusinessName.length;
	        
	        System.arraycopy(abBusinessAddress, 0, buffer, offset, abBusinessAddress.length);
	        offset += abBusinessAddress.length;
        }
    }
}
