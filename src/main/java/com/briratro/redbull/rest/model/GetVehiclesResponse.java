package com.briratro.redbull.rest.model;

import com.briratro.redbull.model.Vehicle;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Body of the vehicle lookup and vehicle list calls: {"vehicles": [Vehicle...]}.
 */
public class GetVehiclesResponse {

	/**
	 * Gson fills this list from the body. Nothing here replaces a missing array with an empty
	 * list, so callers must check for null before iterating.
	 */
	@Expose
	private ArrayList<Vehicle> vehicles;

	/**
	 * Maps onto the JSON field vehicles, which may be null.
	 */
	public ArrayList<Vehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(ArrayList<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}
}
