/*
 * Carries the output of GetStatusChanges.process: the list view entries, graph segments,
 * per-status durations in milliseconds, distance, and the two rolling totals. It holds plain
 * fields behind getters and setters, with no checks.
 */
package com.briratro.redbull.ui.statuslog;

import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.ui.control.CtrlHosGraph;

import java.util.List;

public class GetStatusChangesResult
{
	private List<StatusChange> statusChanges;
	private List<CtrlHosGraph.GraphData> graphDatas;
	private long onDutyToday;
	private long drivingToday;
	private long offDutyToday;
	private long sleeperBerthToday;
	/**
	 * Sum of odometer differences during driving, in the odometer's own units.
	 */
	private double distanceToday;
	/**
	 * Under Canada cycle 2 this holds the time remaining out of 120 hours rather than time used.
	 */
	private long sevenDaysTotal;
	/**
	 * Covers 14 days under either Canada cycle instead of 8.
	 */
	private long eightDaysTotal;
	
	public List<StatusChange> getStatusChanges()
	{
		return statusChanges;
	}
	public void setStatusChanges(List<StatusChange> statusChanges)
	{
		this.statusChanges = statusChanges;
	}
	public List<CtrlHosGraph.GraphData> getGraphDatas()
	{
		return graphDatas;
	}
	public void setGraphDatas(List<CtrlHosGraph.GraphData> graphDatas)
	{
		this.graphDatas = graphDatas;
	}
	public long getOnDutyToday()
	{
		return onDutyToday;
	}
	public void setOnDutyToday(long onDutyToday)
	{
		this.onDutyToday = onDutyToday;
	}
	public long getDrivingToday()
	{
		return drivingToday;
	}
	public void setDrivingToday(long drivingToday)
	{
		this.drivingToday = drivingToday;
	}
	public long getOffDutyToday()
	{
		return offDutyToday;
	}
	public void setOffDutyToday(long offDutyToday)
	{
		this.offDutyToday = offDutyToday;
	}
	public long getSleeperBerthToday()
	{
		return sleeperBerthToday;
	}
	public void setSleeperBerthToday(long sleeperBerthToday)
	{
		this.sleeperBerthToday = sleeperBerthToday;
	}
	public double getDistanceToday()
	{
		return distanceToday;
	}
	public void setDistanceToday(double distanceToday)
	{
		this.distanceToday = distanceToday;
	}
	public long getSevenDaysTotal()
	{
		return sevenDaysTotal;
	}
	public void setSevenDaysTotal(long sevenDaysTotal)
	{
		this.sevenDaysTotal = sevenDaysTotal;
	}
	public long getEightDaysTotal()
	{
		return eightDaysTotal;
	}
	public void setEightDaysTotal(long eightDaysTotal)
	{
		this.eightDaysTotal = eightDaysTotal;
	}
}
