/*
 * A named place with optional geocoding metadata and coordinates. Jackson reads and writes coords
 * through the two accessors as a two-integer array converted by the GeoPoint2 wire helpers, and
 * the getter emits lat first, then lon. Any array length other than two resets coords to a default
 * GeoPoint.
 */
package com.cyridor.common.data.geo;

import com.fasterxml.jackson.annotation.JsonProperty;

import geo.GeoPoint;
import geo.GeoPoint2;

public class Location
	{
	public String name = "";
	public GeocodeMeta meta;
	public String place_id;
	
	public GeoPoint coords = new GeoPoint();
	
	@JsonProperty("coords")
	public Integer[] getFixCoords()
		{
		return new Integer[]
		{ GeoPoint2.toWire(coords.lat), GeoPoint2.toWire(coords.lon) };
		}
	
	@JsonProperty("coords")
	public void setFixCoords(Integer[] c)
		{
		if (c.length == 2)
			this.coords = new GeoPoint(GeoPoint2.fromWire(c[1]), GeoPoint2.fromWire(c[0]));
		else
			this.coords = new GeoPoint();
		}
	
	public static class GeocodeMeta
		{
		public String layer;
		public float confidence;
		}
	
	}
