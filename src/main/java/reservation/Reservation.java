package reservation;

import json.JsonObject2;

/**
 * The driver's reservation of a place in a zone's queue: its zone and time window, or a deletion.
 */
public class Reservation {
    private final int id;
    private final int zoneId;
    private final long start;
    private final long end;
    private final boolean deleted;

    public Reservation(JsonObject2 json) {
        id = json.optInt("id", 0);
        zoneId = json.optInt("zone_id", 0);
        start = json.optLong("start", 0);
        end = json.optLong("end", 0);
        deleted = json.optInt("del", 0) != 0;
    }

    public int getId() {
        return id;
    }

    public int zoneId() {
        return zoneId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Whether the reservation holds at the given server time (an open end holds on). */
    public boolean isActiveAt(long time) {
        return time >= start && (end == 0 || time < end);
    }
}
