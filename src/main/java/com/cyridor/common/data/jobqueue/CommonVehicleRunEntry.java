/*
 * A queue entry for a vehicle run of a service named by the caller, carrying node ETAs.
 */
package com.cyridor.common.data.jobqueue;

import com.cyridor.common.data.order.status.OrderStatus;

import java.util.ArrayList;
import java.util.List;

import geo.GeoPoint;

public class CommonVehicleRunEntry extends CommonJobQueueEntry
	{
	public String run_id;
	public String service;
	public ArrayList<OrderStatus.NodeETA> node_etas = new ArrayList<>();

	public CommonVehicleRunEntry()
		{
		}
	
	/**
	 * pending_verify is false. The given ETAs are copied into this entry's own list, and a null
	 * list throws NullPointerException.
	 */
	public CommonVehicleRunEntry(String id, String service, int scheduled, int estimated, int duration, GeoPoint from,
			GeoPoint to, List<OrderStatus.NodeETA> node_etas)
		{
		super(scheduled, estimated, duration, from, to, false);
		this.run_id = id;
		this.service = service;
		this.node_etas.addAll(node_etas);
		}
	}
