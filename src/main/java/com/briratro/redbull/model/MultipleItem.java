/*
 * Holds one option whose shown text and stored id are fixed at construction and never change. It
 * is Serializable, so a list of options can be serialized together.
 */
package com.briratro.redbull.model;

import java.io.Serializable;

/**
 * One option of a SettingsMultipleItem: the text shown and the id that is stored.
 */
public class MultipleItem implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				value;
	private int					id;

	public MultipleItem(String value, int id)
	{
		this.value = value;
		this.id = id;
	}

	public String getValue()
	{
		return value;
	}

	public int getId()
	{
		return id;
	}
}
