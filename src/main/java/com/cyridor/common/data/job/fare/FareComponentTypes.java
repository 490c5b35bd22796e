package com.cyridor.common.data.job.fare;

/**
 * The known kinds of fare component, by their id.
 */
public enum FareComponentTypes {
    trip_meter("trip_meter"),
    trip_flat("trip_flat"),
    extra_wait("extra_wait");

    public final String id;

    FareComponentTypes(String id) {
        this.id = id;
    }

    /** The type with this id, or null for an unknown id. */
    public static FareComponentTypes getForId(String id) {
        for (FareComponentTypes type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
