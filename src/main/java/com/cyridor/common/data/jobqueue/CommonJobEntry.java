/*
 * A queued order that adds its order id plus transit and wait seconds. The constructor passes
 * finishTimeUnix into the base arrival slot, so the value lands in estimated and finish stays 0.
 */
package com.cyridor.common.data.jobqueue;

import geo.GeoPoint;

public class CommonJobEntry extends CommonJobQueueEntry
	{
	public String order_id;
	public int transit = 0;
	public int wait = 0;
	
	public CommonJobEntry()
		{
		}
	
	public CommonJobEntry(String oid, int travel_to_sec, int wait_sec, int scheduleTimeUnix, int finishTimeUnix, int durationSec, GeoPoint from, GeoPoint to, boolean pending_verify)
		{
		super(scheduleTimeUnix, finishTimeUnix, durationSec, from, to, pending_verify);
		order_id = oid;
		transit = travel_to_sec;
		wait = wait_sec;
		}

	}
