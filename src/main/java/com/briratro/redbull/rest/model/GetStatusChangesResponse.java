/*
 * Gson-bound response holding the exposed hosstatuschanges list. getStatusChanges and
 * setStatusChanges read and replace that same list reference directly.
 */
package com.briratro.redbull.rest.model;

import com.briratro.redbull.model.StatusChange;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class GetStatusChangesResponse {
	
	@Expose
	private ArrayList<StatusChange> hosstatuschanges;

	public ArrayList<StatusChange> getStatusChanges() {
		return hosstatuschanges;
	}

	public void setStatusChanges(ArrayList<StatusChange> hosstatuschanges) {
		this.hosstatuschanges = hosstatuschanges;
	}
}
