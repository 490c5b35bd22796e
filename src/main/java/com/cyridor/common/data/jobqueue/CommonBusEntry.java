package com.cyridor.common.data.jobqueue;

import geo.GeoPoint;

public class CommonBusEntry extends CommonJobQueueEntry
	{
	public String run_id;
	
	public CommonBusEntry()
		{
		}
	
	/**
	 * run_id takes ref. pending_verify is always false for an entry built here.
	 */
	public CommonBusEntry(String ref, int scheduled, int estimate, int duration, GeoPoint from, GeoPoint to)
		{
		super(scheduled, estimate, duration, from, to, false);
		this.run_id = ref;
		}
	
	}
