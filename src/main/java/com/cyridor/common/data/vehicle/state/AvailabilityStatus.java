package com.cyridor.common.data.vehicle.state;

/**
 * The vehicle's availability as the dispatch server codes it.
 */
public enum AvailabilityStatus {
    NONE(0), AWAY(1);

    private final int code;

    AvailabilityStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
