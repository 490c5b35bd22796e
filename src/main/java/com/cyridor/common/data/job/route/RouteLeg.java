/*
 * One leg of a route toward a point. Jackson names distance dist and duration edur, and pts holds
 * integers.
 */
package com.cyridor.common.data.job.route;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import geo.GeoPoint;

public class RouteLeg {

    public GeoPoint to = new GeoPoint();
    @JsonProperty("dist")
    public int distance;
    @JsonProperty("edur")
    public int duration;
    public String to_text = "";
    public ArrayList<Integer> pts = new ArrayList<>();

}
