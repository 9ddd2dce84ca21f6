/*
 * Converts StatusChange objects to and from JSON with Gson, reading and writing each field by name
 * instead of through reflection. deserialize starts from a blank StatusChange and copies in only
 * the keys that are present and not JSON null, so absent keys keep whatever the no-argument
 * constructor set. serialize writes a flat JSON object under the same key names, so its output can
 * be read back by deserialize. Joda DateTime fields travel as strings: toString on the way out,
 * and the DateTime string constructor on the way in.
 */
package com.briratro.redbull.utilities;

import com.briratro.redbull.model.StatusChange;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * The adapter keeps no state, so one instance can be registered for StatusChange and reused for
 * every call.
 */
public class StatusChangeConverter implements JsonDeserializer<StatusChange>,
		JsonSerializer<StatusChange> {

	/**
	 * Any value of the wrong kind makes the getAs call throw, for example an array where a number
	 * is expected; the exception is not caught here and stops the whole conversion.
	 */
	@Override
	public StatusChange deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// The input must be a JSON object; a primitive or array fails this cast with
		// ClassCastException before any field is read.
		JsonObject jobject = (JsonObject) json;
		StatusChange status = new StatusChange();
		
		// Every key uses the same two checks: has() skips missing keys, and isJsonNull() skips
		// explicit nulls. So {"driverId": 7, "latitude": null} sets only driverId to 7 and leaves
		// latitude at its default.
		if (jobject.has("accountId") && !jobject.get("accountId").isJsonNull())
			status.setAccountId(jobject.get("accountId").getAsInt());
		
		if (jobject.has("driverId") && !jobject.get("driverId").isJsonNull())
			status.setDriverId(jobject.get("driverId").getAsInt());
		
		if (jobject.has("coDriverId") && !jobject.get("coDriverId").isJsonNull())
			status.setCoDriverId(jobject.get("coDriverId").getAsInt());
		
		if (jobject.has("coDriver") && !jobject.get("coDriver").isJsonNull())
			status.setCoDriver(jobject.get("coDriver").getAsBoolean());
		
		// IMEI values can exceed the int range, so this key is read as a long.
		if (jobject.has("boxImei") && !jobject.get("boxImei").isJsonNull())
			status.setBoxIMEI(jobject.get("boxImei").getAsLong());
		
		// getAsByte narrows a JSON number like a Java cast, so out-of-range values wrap; 300
		// becomes 44 in boxType and in the other byte fields below.
		if (jobject.has("boxType") && !jobject.get("boxType").isJsonNull())
			status.setBoxType(jobject.get("boxType").getAsByte());
		
		if (jobject.has("vehicleId") && !jobject.get("vehicleId").isJsonNull())
			status.setVehicleId(jobject.get("vehicleId").getAsInt());
		
		if (jobject.has("statusCode") && !jobject.get("statusCode").isJsonNull())
			status.setStatusCode(jobject.get("statusCode").getAsByte());
		
		// The string is parsed by Joda as ISO 8601, which is the form DateTime.toString writes in
		// serialize. Any other form throws IllegalArgumentException, which reaches the caller.
		if (jobject.has("statusDateTimeUtc") && !jobject.get("statusDateTimeUtc").isJsonNull())
			status.setStatusDateTimeUtc(new DateTime(jobject.get("statusDateTimeUtc").getAsString()));
		
		if (jobject.has("trailerNumber") && !jobject.get("trailerNumber").isJsonNull())
			status.setTrailerNumber(jobject.get("trailerNumber").getAsString());
		
		if (jobject.has("truckNumber") && !jobject.get("truckNumber").isJsonNull())
			status.setTruckNumber(jobject.get("truckNumber").getAsString());
		
		if (jobject.has("shippingDocumentNumber") && !jobject.get("shippingDocumentNumber").isJsonNull())
			status.setShippingDocumentNumber(jobject.get("shippingDocumentNumber").getAsString());
		
		if (jobject.has("commodity") && !jobject.get("commodity").isJsonNull())
			status.setCommodity(jobject.get("commodity").getAsString());
		
		// Coordinates and both odometer readings are read as floats, so JSON values with more
		// precision are rounded to float.
		if (jobject.has("latitude") && !jobject.get("latitude").isJsonNull())
			status.setLatitude(jobject.get("latitude").getAsFloat());
		
		if (jobject.has("longitude") && !jobject.get("longitude").isJsonNull())
			status.setLongitude(jobject.get("longitude").getAsFloat());
		
		if (jobject.has("jOdometer") && !jobject.get("jOdometer").isJsonNull())
			status.setjOdometer(jobject.get("jOdometer").getAsFloat());
		
		if (jobject.has("derivedOdometer") && !jobject.get("derivedOdometer").isJsonNull())
			status.setDerivedOdometer(jobject.get("derivedOdometer").getAsFloat());		
		
		if (jobject.has("remark") && !jobject.get("remark").isJsonNull())
			status.setRemark(jobject.get("remark").getAsString());
		
		if (jobject.has("confirmed") && !jobject.get("confirmed").isJsonNull())
			status.setConfirmed(jobject.get("confirmed").getAsBoolean());
		
		if (jobject.has("timeZone") && !jobject.get("timeZone").isJsonNull())
			status.setTimeZone(jobject.get("timeZone").getAsInt());
		
		if (jobject.has("startHour") && !jobject.get("startHour").isJsonNull())
			status.setStartHour(jobject.get("startHour").getAsByte());
		
		if (jobject.has("startMin") && !jobject.get("startMin").isJsonNull())
			status.setStartMin(jobject.get("startMin").getAsByte());
		
		if (jobject.has("ruleCycle") && !jobject.get("ruleCycle").isJsonNull())
			status.setRuleCycle(jobject.get("ruleCycle").getAsByte());
		
		if (jobject.has("waitingTime") && !jobject.get("waitingTime").isJsonNull())
			status.setWaitingTime(jobject.get("waitingTime").getAsBoolean());
		
		// getAsCharacter keeps only the first character of the string, so "AB" is stored as 'A'.
		if (jobject.has("historyFlag") && !jobject.get("historyFlag").isJsonNull())
			status.setHistoryFlag(jobject.get("historyFlag").getAsCharacter());
		
		
		if (jobject.has("violationCode") && !jobject.get("violationCode").isJsonNull())
			status.setViolationCode( jobject.get("violationCode").getAsShort());
		
		// The JSON key is diagnosticCode, but the value is passed to setDiagnosticCodeBit;
		// serialize reads it back through getDiagnosticCode under the same key.
		if (jobject.has("diagnosticCode") && !jobject.get("diagnosticCode").isJsonNull())
			status.setDiagnosticCodeBit( jobject.get("diagnosticCode").getAsShort());
		
		if (jobject.has("modifiedFlag") && !jobject.get("modifiedFlag").isJsonNull())
			status.setModifiedFlag( jobject.get("modifiedFlag").getAsByte());
		
		if (jobject.has("isHourly") && !jobject.get("isHourly").isJsonNull())
			status.setHourly( jobject.get("isHourly").getAsBoolean());
		
		if (jobject.has("isViolation") && !jobject.get("isViolation").isJsonNull())
			status.setViolation( jobject.get("isViolation").getAsBoolean());
		
		// setRemark is called here with a boolean for key isRemark, and above with a string for
		// key remark; these are two different overloads.
		if (jobject.has("isRemark") && !jobject.get("isRemark").isJsonNull())
			status.setRemark(jobject.get("isRemark").getAsBoolean());		
		
		if (jobject.has("isUserGenerated") && !jobject.get("isUserGenerated").isJsonNull())
			status.setUserGenerated(jobject.get("isUserGenerated").getAsBoolean());
		
		if (jobject.has("lastWeeklyResetDateTimeUtc") && !jobject.get("lastWeeklyResetDateTimeUtc").isJsonNull())
			status.setLastWeeklyResetDateTimeUtc(new DateTime(jobject.get("lastWeeklyResetDateTimeUtc").getAsString()));

		if (jobject.has("guid") && !jobject.get("guid").isJsonNull())
			status.setGuid(jobject.get("guid").getAsString());
		
		if (jobject.has("address") && !jobject.get("address").isJsonNull())
			status.setAddress(jobject.get("address").getAsString());
		
		if (jobject.has("isDrivingTimeExtended") && !jobject.get("isDrivingTimeExtended").isJsonNull())
			status.setDrivingTimeExtended(jobject.get("isDrivingTimeExtended").getAsBoolean());
		
		if (jobject.has("isDropped") && !jobject.get("isDropped").isJsonNull())
			status.setDropped(jobject.get("isDropped").getAsBoolean());
		
		if (jobject.has("gpsDateTimeUtc") && !jobject.get("gpsDateTimeUtc").isJsonNull())
			status.setGpsDateTimeUtc(new DateTime(jobject.get("gpsDateTimeUtc").getAsString()));

		if (jobject.has("serverDateTimeUtc") && !jobject.get("serverDateTimeUtc").isJsonNull())
			status.setServerDateTimeUtc(new DateTime(jobject.get("serverDateTimeUtc").getAsString()));
		
		if (jobject.has("defer") && !jobject.get("defer").isJsonNull())
			status.setDefer(jobject.get("defer").getAsBoolean());
		
		if (jobject.has("deferEnum") && !jobject.get("deferEnum").isJsonNull())
			status.setDeferEnum(jobject.get("deferEnum").getAsShort());
		
		if (jobject.has("businessName") && !jobject.get("businessName").isJsonNull())
			status.setBusinessName(jobject.get("businessName").getAsString());
		
		if (jobject.has("businessAddress") && !jobject.get("businessAddress").isJsonNull())
			status.setBusinessAddress(jobject.get("businessAddress").getAsString());
		
		if (jobject.has("dailyDrivingMinutesRemaining") && !jobject.get("dailyDrivingMinutesRemaining").isJsonNull())
			status.setDailyDrivingMinutesRemaining(jobject.get("dailyDrivingMinutesRemaining").getAsInt());
		
		if (jobject.has("dailyDrivingMinutesUsed") && !jobject.get("dailyDrivingMinutesUsed").isJsonNull())
			status.setDailyDrivingMinutesUsed(jobject.get("dailyDrivingMinutesUsed").getAsInt());
		
		if (jobject.has("dailyOnDutyMinutesRemaining") && !jobject.get("dailyOnDutyMinutesRemaining").isJsonNull())
			status.setDailyOnDutyMinutesRemaining(jobject.get("dailyOnDutyMinutesRemaining").getAsInt());
		
		if (jobject.has("dailyOnDutyMinutesUsed") && !jobject.get("dailyOnDutyMinutesUsed").isJsonNull())
			status.setDailyOnDutyMinutesUsed(jobject.get("dailyOnDutyMinutesUsed").getAsInt());
		
		if (jobject.has("weeklyOnDutyMinutesRemaining") && !jobject.get("weeklyOnDutyMinutesRemaining").isJsonNull())
			status.setWeeklyOnDutyMinutesRemaining(jobject.get("weeklyOnDutyMinutesRemaining").getAsInt());
		
		if (jobject.has("weeklyOnDutyMinutesUsed") && !jobject.get("weeklyOnDutyMinutesUsed").isJsonNull())
			status.setWeeklyOnDutyMinutesUsed(jobject.get("weeklyOnDutyMinutesUsed").getAsInt());
		
		// primaryKey is read last, but the order does not matter, because each key is handled on
		// its own.
		if (jobject.has("primaryKey") && !jobject.get("primaryKey").isJsonNull())
			status.setPrimaryKey(jobject.get("primaryKey").getAsInt());

		// The result is never null: an empty JSON object gives a StatusChange with only default
		// values.
		return status;
	}

	@Override
	public JsonElement serialize(StatusChange src, Type typeOfSrc, JsonSerializationContext context) {
		// Key names here match the ones deserialize reads, so JSON produced here can be parsed
		// back into an equivalent object.
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("accountId", src.getAccountId());
		jsonObject.addProperty("driverId", src.getDriverId());
		// Only the getters checked against null here are left out of the object when empty.
		// Unchecked values are added unconditionally, and Gson's addProperty stores JsonNull for a
		// null String, which deserialize then skips.
		if (src.getCoDriverId() != null)
			jsonObject.addProperty("coDriverId", src.getCoDriverId());
		jsonObject.addProperty("coDriver", src.isCoDriver());
		jsonObject.addProperty("boxImei", src.getBoxIMEI());
		jsonObject.addProperty("boxType", src.getBoxType());
		if (src.getVehicleId() != null)
			jsonObject.addProperty("vehicleId", src.getVehicleId());
		jsonObject.addProperty("statusCode", src.getStatusCode());
		if (src.getStatusDateTimeUtc() != null)
			jsonObject.addProperty("statusDateTimeUtc", src.getStatusDateTimeUtc().toString());
		// trailerNumber, truckNumber, shippingDocumentNumber, commodity and remark are not
		// null-checked, so a null value appears as JSON null and does not throw.
		jsonObject.addProperty("trailerNumber", src.getTrailerNumber());
		jsonObject.addProperty("truckNumber", src.getTruckNumber());
		jsonObject.addProperty("shippingDocumentNumber", src.getShippingDocNumber());
		jsonObject.addProperty("commodity", src.getCommodity());		
		if (src.getLatitude() != null)
			jsonObject.addProperty("latitude", src.getLatitude());
		if (src.getLongitude() != null)
			jsonObject.addProperty("longitude", src.getLongitude());
		if (src.getjOdometer() != null)
			jsonObject.addProperty("jOdometer", src.getjOdometer());
		if (src.getDerivedOdometer() != null)
			jsonObject.addProperty("derivedOdometer", src.getDerivedOdometer());		
		jsonObject.addProperty("remark", src.getRemark());
		jsonObject.addProperty("confirmed", src.isConfirmed());
		jsonObject.addProperty("timeZone", src.getTimeZone());
		jsonObject.addProperty("startHour", src.getStartHour());
		jsonObject.addProperty("startMin", src.getStartMin());
		jsonObject.addProperty("ruleCycle", src.getRuleCycle());
		jsonObject.addProperty("waitingTime", src.isWaitingTime());
		
		// The six daily and weekly duty-minute counters are written together here, but deserialize
		// reads them near the end; key order in the object does not affect parsing.
		jsonObject.addProperty("dailyDrivingMinutesRemaining", src.getDailyDrivingMinutesRemaining());
		jsonObject.addProperty("dailyDrivingMinutesUsed", src.getDailyDrivingMinutesUsed());
		jsonObject.addProperty("dailyOnDutyMinutesRemaining", src.getDailyOnDutyMinutesRemaining());
		jsonObject.addProperty("dailyOnDutyMinutesUsed", src.getDailyOnDutyMinutesUsed());
		jsonObject.addProperty("weeklyOnDutyMinutesRemaining", src.getWeeklyOnDutyMinutesRemaining());
		jsonObject.addProperty("weeklyOnDutyMinutesUsed", src.getWeeklyOnDutyMinutesUsed());
		
		jsonObject.addProperty("violationCode", src.getViolationCode());
		jsonObject.addProperty("diagnosticCode", src.getDiagnosticCode());
		jsonObject.addProperty("modifiedFlag", src.getModifiedFlag());
		jsonObject.addProperty("isHourly", src.isHourly());	
		jsonObject.addProperty("isViolation", src.isViolation());
		jsonObject.addProperty("isRemark", src.isRemark());
		jsonObject.addProperty("isUserGenerated", src.isUserGenerated());
		if (src.getLastWeeklyResetDateTimeUtc() != null)
			jsonObject.addProperty("lastWeeklyResetDateTimeUtc", src.getLastWeeklyResetDateTimeUtc().toString());
		jsonObject.addProperty("guid", src.getGuid());
		jsonObject.addProperty("address", src.getAddress());		
		jsonObject.addProperty("isDropped", src.isDropped());
		
		if (src.getGpsDateTimeUtc() != null)
			jsonObject.addProperty("gpsDateTimeUtc", src.getGpsDateTimeUtc().toString());
		
		if (src.getServerDateTimeUtc() != null)
			jsonObject.addProperty("serverDateTimeUtc", src.getServerDateTimeUtc().toString());
		
		jsonObject.addProperty("isDrivingTimeExtended", src.isDrivingTimeExtended());
		jsonObject.addProperty("defer", src.isDefer());
		jsonObject.addProperty("deferEnum", src.getDeferEnum());
		jsonObject.addProperty("businessName", src.getBusinessName());
		jsonObject.addProperty("businessAddress", src.getBusinessAddress());
		// historyFlag is added through the Character overload of addProperty, so it becomes a
		// one-character string; deserialize turns that back into a char with getAsCharacter.
		jsonObject.addProperty("historyFlag", src.getHistoryFlag());
		jsonObject.addProperty("primaryKey", src.getPrimaryKey());
		// The returned object is built fresh on each call and does not share any state with src.
		return jsonObject;
	}

}
