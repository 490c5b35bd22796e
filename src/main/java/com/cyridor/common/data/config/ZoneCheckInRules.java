package com.cyridor.common.data.config;

/**
 * Rules for checking into a zone queue: the distance (meters) the vehicle must be within and the
 * time (seconds) it has to enter the zone.
 */
public class ZoneCheckInRules {
    public int distance_limit;
    public int time_to_enter;
}
