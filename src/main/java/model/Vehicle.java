package model;

import bus.Booking;
import json.JsonObject2;

/**
 * A company vehicle as the dispatch server lists it; driver is set while someone drives it.
 */
public class Vehicle {
    /** Company flags ("cflg") assumed when the server sends none. */
    public static final int DEFAULT_FLAGS = 0;
    /** Scope flag ("cflg") of a bus: the job view shows the bus timetable. */
    public static final int FLAG_BUS = 2;

    public int id;
    public int callerId;
    public String number = "";
    public String name = "";
    public String callsign = "";
    public Booking.Attributes attributes = new Booking.Attributes();
    public User driver;

    public Vehicle() {
    }

    public Vehicle(JsonObject2 json) {
        fromJson(json);
    }

    public void fromJson(JsonObject2 json) {
        id = json.optInt("id", 0);
        callerId = json.optInt("caller_id", 0);
        number = json.optString("number", "");
        name = json.optString("name", "");
        callsign = json.optString("callsign", "");
        JsonObject2 attrs = json.optObject("attributes");
        attributes.json = attrs != null ? attrs : new JsonObject2();
        JsonObject2 d = json.optObject("driver");
        driver = d != null ? new User(d) : null;
    }

    public JsonObject2 toJson() {
        JsonObject2 json = new JsonObject2();
        json.put("id", id);
        json.put("caller_id", callerId);
        json.put("number", number);
        json.put("name", name);
        json.put("callsign", callsign);
        json.put("attributes", attributes.json);
        if (driver != null) {
            json.put("driver", driver.toJson());
        }
        return json;
    }
}
