/*
 * Base of every job queue entry, holding the scheduled, estimated and finish times, a duration,
 * the from and to points and a pending_verify flag.
 */
package com.cyridor.common.data.jobqueue;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import geo.GeoPoint;

@JsonTypeInfo
(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.PROPERTY,
	property = "@type"
)
@JsonSubTypes
({
	@JsonSubTypes.Type(value = CommonJobEntry.class, name = "job"),
	@JsonSubTypes.Type(value = CommonAwayEntry.class, name = "away"),
	@JsonSubTypes.Type(value = CommonBusEntry.class, name = "bus"),
	@JsonSubTypes.Type(value = CommonVehicleRunEntry.class, name = "run"),
	@JsonSubTypes.Type(value = CommonOnDemandBusEntry.class, name = "bus_on_demand"),
})
public class CommonJobQueueEntry
	{
	public int scheduled = 0;
	public int estimated = 0;
	public int duration = 0;
	public int finish = 0;
	public GeoPoint from, to;
	public boolean pending_verify;
	
	public CommonJobQueueEntry()
		{
		}
	
	// Sets every field except finish, which stays 0.
	public CommonJobQueueEntry(int scheduleTimeUnix,
		int arrivalTimeUnix, int durationSec,
		GeoPoint from, GeoPoint to, boolean pending_verify)
		{
		this.scheduled = scheduleTimeUnix;
		this.estimated = arrivalTimeUnix;
		this.duration = durationSec;
		
		this.from = from;
		this.to = to;
		
		this.pending_verify = pending_verify;
		}
	
	}
