/*
 * One numbered stop of a route, serialised by Jackson under short keys: ci and co hold the
 * client_in and client_out integer lists, and loc holds the place, beside event times and a free
 * string map.
 */
package com.cyridor.common.data.job.route;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.cyridor.common.data.geo.Location;
import com.cyridor.common.data.order.route.NodeEventTimes;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteNode
	{
	public String id;
	public int seq;
	
	@JsonProperty("ci")
	public ArrayList<Integer> client_in = new ArrayList<>();
	@JsonProperty("co")
	public ArrayList<Integer> client_out= new ArrayList<>();

	
	@JsonProperty("loc")
	public Location location = new Location();
	public NodeEventTimes times = new NodeEventTimes();
	

	public HashMap<String, String> info = new HashMap<>();

	}
