/*
 * Gson-bound response carrying the exposed inspections list. The setter and getter share that same
 * list object, with no copy made.
 */
package com.briratro.redbull.rest.model;

import com.briratro.redbull.model.Inspection;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GetInspectionResponse {
	@Expose
	private ArrayList<Inspection> inspections;

	public void setInspections(ArrayList<Inspection> inspections) {
		this.inspections = inspections;
	}

	public ArrayList<Inspection> getInspections() {
		return inspections;
	}
}
