/*
 * Overrides only the read side of the Gson converter; writing stays with the parent class. The
 * whole body is read into a string once, and then that text is either returned or parsed with the
 * Gson given to the constructor. When the parent supplies a generic type it takes precedence over
 * the raw class, so targets such as lists keep their element types.
 */
package com.briratro.redbull.rest.service;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

/**
 * The Gson converter comes before the String converter, so it also reads the JSON responses that
 * callers ask for as String (inspection, assignment, dropped item and push registration uploads).
 * Plain Gson fails on those when the body is a JSON object, and the stock converter fails on a
 * response without a body. This one returns the raw text when a String is asked for and null for
 * an empty body.
 */
public class PatchedGsonHttpMessageConverter extends GsonHttpMessageConverter {

	/**
	 * Kept in a field because readInternal parses with it directly instead of calling the parent's
	 * reader.
	 */
	private final Gson gson;

	public PatchedGsonHttpMessageConverter(Gson gson) {
		super(gson);
		this.gson = gson;
	}

	@Override
	protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		InputStream body = inputMessage.getBody();
		if (body == null) {
			// A missing stream yields "" for a String target and null for anything else.
			return String.class.equals(clazz) ? "" : null;
		}
		String text = readText(new InputStreamReader(body, getCharset(inputMessage)));
		if (String.class.equals(clazz)) {
			return text;
		}
		// A body of only whitespace counts as empty; for example, "\n" returns null and does not
		// raise a Gson error.
		if (text.trim().length() == 0) {
			return null;
		}
		try {
			Type type = getType();
			if (type != null) {
				return gson.fromJson(new StringReader(text), type);
			}
			return gson.fromJson(new StringReader(text), clazz);
		} catch (JsonParseException e) {
			throw new HttpMessageNotReadableException("Could not read JSON: " + e.getMessage(), e);
		}
	}

	private static String readText(Reader reader) throws IOException {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		// Reads until the end of the stream, so the whole body is in memory before any parsing
		// starts.
		while ((count = reader.read(buffer)) != -1) {
			builder.append(buffer, 0, count);
		}
		return builder.toString();
	}

	private static Charset getCharset(HttpInputMessage inputMessage) {
		MediaType contentType = inputMessage.getHeaders().getContentType();
		// Falls back to the parent's DEFAULT_CHARSET when there is no Content-Type header or it
		// names no charset.
		if (contentType != null && contentType.getCharSet() != null) {
			return contentType.getCharSet();
		}
		return DEFAULT_CHARSET;
	}
}
