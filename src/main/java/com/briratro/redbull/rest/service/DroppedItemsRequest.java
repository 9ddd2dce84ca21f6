/*
 * Request body listing dropped items. Each added string is wrapped in a ValueString, so Gson
 * writes items as objects with one value field each.
 */
package com.briratro.redbull.rest.service;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class DroppedItemsRequest {
	@Expose
	private ArrayList<ValueString> items = new ArrayList<ValueString>();

	public ArrayList<ValueString> getItems() {
		return items;
	}

	public void setItems(ArrayList<ValueString> items) {
		this.items = items;
	}
	
	/**
	 * Appends in call order and keeps duplicates.
	 */
	public void addDroppedItem(String value){
		ValueString newItem = new ValueString(value);
		
		items.add(newItem);
	}
	
	private class ValueString{
		@Expose
		private String value;

		public ValueString(){}
		
		public ValueString(String value){
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
