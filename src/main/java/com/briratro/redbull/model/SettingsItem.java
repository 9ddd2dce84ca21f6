/*
 * Describes one settings row as a mutable, serializable holder. The type chooses the editor, text
 * is what the row shows and value is what gets edited. Time-picker rows get their hour and minute
 * through the setters, because no constructor takes them, so both stay 0 until set.
 */
package com.briratro.redbull.model;

import java.io.Serializable;

/**
 * One row of a settings list: a title, the value shown and edited, and the kind of editor it
 * opens. Time-picker rows also carry the hour and minute.
 */
public class SettingsItem implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public enum PreferenceType
	{
		/**
		 * Only SETTINGS_TYPE_MULTIPLE has a helper test (isTypeMultipleText); callers compare
		 * getType for the other kinds.
		 */
		SETTINGS_TYPE_TEXT, SETTINGS_TYPE_MULTIPLE, SETTINGS_TYPE_TIME_PICKER, SETTINGS_TYPE_PROMPTS_LIST
	}

	protected String			text;
	protected String			title;
	protected String			value;
	protected PreferenceType	type;
	protected String			placeholder;
	protected boolean			readOnly;
	protected int				hour;
	protected int				minute;

	public SettingsItem(String text, String title, String value, PreferenceType type, String placeholder, boolean readOnly)
	{
		this.text = text;
		this.title = title;
		this.value = value;
		this.type = type;
		this.placeholder = placeholder;
		this.readOnly = readOnly;
	}

	/**
	 * The value is also the text shown.
	 */
	public SettingsItem(String title, String value, PreferenceType type, String placeholder, boolean readOnly)
	{
		// Passes value as both the text and the value, so the two start equal. For example,
		// ("Name", "Ann", ...) shows and edits "Ann" until setText or setValue changes one of
		// them.
		this(value, title, value, type, placeholder, readOnly);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public PreferenceType getType()
	{
		return type;
	}

	public String getPlaceholder()
	{
		return placeholder;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public boolean isTypeMultipleText()
	{
		return type == PreferenceType.SETTINGS_TYPE_MULTIPLE;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}
}
