package com.cyridor.common.data.service;

/**
 * The services a run or an order belongs to; toString gives the name the wire carries (as the
 * job-queue entries' "@type" names them).
 */
public enum ServiceName {
    BUS_ON_DEMAND("bus_on_demand");

    private final String wireName;

    ServiceName(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() {
        return wireName;
    }
}
