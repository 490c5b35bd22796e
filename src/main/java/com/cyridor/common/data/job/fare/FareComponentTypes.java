package com.cyridor.common.data.job.fare;

/**
 * The known kinds of fare component, by their id.
 */
public enum FareComponentTypes {
    trip_meter("trip_meter", "Meter"),
    trip_flat("trip_flat", "Fixed price"),
    extra_wait("extra_wait", "Waiting");

    public final String id;
    /** The title a fare line of this kind shows when it has none of its own. */
    public final FareComponent.Description desc = new FareComponent.Description();

    FareComponentTypes(String id, String title) {
        this.id = id;
        desc.title = title;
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
