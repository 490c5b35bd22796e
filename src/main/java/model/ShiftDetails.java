package model;

import json.JsonException;
import json.JsonObject2;

/**
 * The current shift as the session's "sinfo" gives it: start and end (server ms), name and a
 * message for the driver.
 */
public class ShiftDetails {
    public long startTime;
    public long endTime;
    public String name = "";
    public String message;

    public void parse(JsonObject2 json) throws JsonException {
        startTime = json.optLong("start_time", 0);
        endTime = json.optLong("end_time", 0);
        name = json.optString("name", "");
        message = json.optString("message", "");
    }
}
