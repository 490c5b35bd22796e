package model;

import json.JsonArray2;
import json.JsonException;

/**
 * A zone's queue summary as "zsm" rows give it: [zone id, available vehicles, busy vehicles,
 * since when the first available one waits (server ms), queued jobs, pending jobs].
 */
public class ZoneStatus {
    public int zoneId;
    public int availableCount;
    public int busyCount;
    public long waitStart;
    public int queued;
    public int pending;

    public void update(JsonArray2 row) throws JsonException {
        availableCount = row.optInt(1);
        busyCount = row.optInt(2);
        waitStart = row.optLong(3);
        queued = row.optInt(4);
        pending = row.optInt(5);
    }
}
