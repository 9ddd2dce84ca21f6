/*
 * Lets Gson turn Joda DateTime values into JSON strings and read them back, once it is registered
 * for DateTime on the Gson builder.
 */
package com.briratro.redbull.utilities;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Gson adapter for Joda DateTime as ISO-8601 text, the same form StatusChangeConverter uses:
 * DateTime.toString() on write, new DateTime(String) on read.
 */
public class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // Joda uses the offset in the text to find the instant, but the result is in the
            // device's default zone. A value written at offset +02:00 and read on a device in UTC
            // is the same instant, shown two hours earlier.
            return new DateTime(json.getAsString());
        } catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
            throw new JsonParseException("Not an ISO-8601 date-time: " + json, e);
        }
    }
}
