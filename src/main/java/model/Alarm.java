package model;

import geo.GeoPoint2;
import json.JsonObject2;

/**
 * A panic alarm of a driver's session. state: 1 active, 2 cancelled.
 */
public class Alarm {
    public long id;
    public long sessionId;
    public String address;
    public GeoPoint2 position;
    public String note;
    public long time;
    public int state;
    public int assignedJobs;

    public Alarm(long id, long sessionId, String address, GeoPoint2 position, String note, long time) {
        this.id = id;
        this.sessionId = sessionId;
        this.address = address;
        this.position = position;
        this.note = note;
        this.time = time;
    }

    public Alarm(JsonObject2 json) {
        this(json.optLong("id", 0), json.optLong("session_id", 0), json.optString("address", ""),
                new GeoPoint2(json.optDouble("lon", 0), json.optDouble("lat", 0)), json.optString("note", ""), json.optLong("time", 0));
        state = json.optInt("state", 0);
        assignedJobs = json.optInt("assigned_jobs", 0);
    }

    public JsonObject2 toJsonObject() {
        return new JsonObject2().put("id", id).put("session_id", sessionId).put("address", address)
                .put("lon", position.lon).put("lat", position.lat).put("note", note).put("time", time)
                .put("state", state).put("assigned_jobs", assignedJobs);
    }
}
