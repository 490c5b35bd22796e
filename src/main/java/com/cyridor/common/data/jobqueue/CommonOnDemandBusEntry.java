/*
 * A queue entry for an on-demand bus run, carrying node ETAs.
 */
package com.cyridor.common.data.jobqueue;

import com.cyridor.common.data.order.status.OrderStatus;
import com.cyridor.common.data.service.ServiceName;

import java.util.ArrayList;
import java.util.List;

import geo.GeoPoint;

public class CommonOnDemandBusEntry extends CommonJobQueueEntry
	{
	public String run_id;
	public String service;
	public ArrayList<OrderStatus.NodeETA> node_etas = new ArrayList<>();

	public CommonOnDemandBusEntry()
		{
		}
	
	/**
	 * service is always the BUS_ON_DEMAND name and pending_verify is false. The given ETAs are
	 * copied into this entry's own list, and a null list throws NullPointerException.
	 */
	public CommonOnDemandBusEntry(String id, int scheduled, int estimated, int duration, GeoPoint from,
			GeoPoint to, List<OrderStatus.NodeETA> node_etas)
		{
		super(scheduled, estimated, duration, from, to, false);
		this.run_id = id;
		this.service = ServiceName.BUS_ON_DEMAND.toString();
		this.node_etas.addAll(node_etas);
		}
	}
