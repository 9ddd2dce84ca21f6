/*
 * Settings item of the multiple type that holds a list of selectable options and the id of the
 * chosen one. The option list starts empty and grows through addOption.
 */
package com.briratro.redbull.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SettingsMultipleItem extends SettingsItem implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	private ArrayList<MultipleItem>	multipleOptions;
	private int						selectedMultipleItemId;

	/**
	 * selectedMultipleItemId is the id of an option, not its position in the list, and nothing
	 * checks that an option with that id exists.
	 */
	public SettingsMultipleItem(String text, String title, String value, String placeholder, boolean readOnly, int selectedMultipleItemId)
	{
		super(text, title, value, PreferenceType.SETTINGS_TYPE_MULTIPLE, placeholder, readOnly);
		this.selectedMultipleItemId = selectedMultipleItemId;
		this.multipleOptions = new ArrayList<MultipleItem>();
	}

	public void addOption(String value, int id)
	{
		// A null value is dropped without notice. Duplicate values and duplicate ids are both
		// accepted.
		if (value != null) this.multipleOptions.add(new MultipleItem(value, id));
	}

	/**
	 * Returns the live list, so changes made by the caller change this item's options.
	 */
	public ArrayList<MultipleItem> getMultipleOptions()
	{
		return multipleOptions;
	}

	public void setMultipleOptions(ArrayList<MultipleItem> multipleOptions)
	{
		this.multipleOptions = multipleOptions;
	}

	public int getSelectedMultipleItemId()
	{
		return selectedMultipleItemId;
	}

	public void setSelectedMultipleItemId(int selectedMultipleItemId)
	{
		this.selectedMultipleItemId = selectedMultipleItemId;
	}
}
