/*
 * Settings item that also carries a nested list of settings items as prompts. After the superclass
 * call, every inherited field is assigned again from the arguments, and the prompts list is stored
 * by reference.
 */
package com.briratro.redbull.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PromptsListItem extends SettingsItem implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	public ArrayList<SettingsItem>	prompts;

	public PromptsListItem(String text, String title, String value, PreferenceType type, String placeholder, boolean readOnly, ArrayList<SettingsItem> prompts)
	{
		super(text, title, value, PreferenceType.SETTINGS_TYPE_PROMPTS_LIST, placeholder, readOnly);

		this.text = text;
		this.title = title;
		this.value = value;
		this.type = type;
		this.placeholder = placeholder;
		this.readOnly = readOnly;
		this.prompts = prompts;
	}
}
