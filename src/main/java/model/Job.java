package model;

import json.JsonObject2;

/**
 * A dispatch job as the server's job queue carries it: its id and details (route, category,
 * price). The record it was read from is kept, so a copy or a re-send carries every field.
 */
public class Job {
    public long id;
    public JobDetails details = new JobDetails();
    private JsonObject2 data = new JsonObject2();

    public Job() {
    }

    public Job(JsonObject2 json) {
        data = json;
        id = json.optLong("id", 0);
        JsonObject2 d = json.optObject("details");
        details = d != null ? new JobDetails(d) : new JobDetails();
    }

    public static Job create() {
        return new Job();
    }

    /** A copy of the job's record with the current id and details. */
    public JsonObject2 copyData() {
        return new JsonObject2(toJsonObject().toString());
    }

    public JsonObject2 toJsonObject() {
        return new JsonObject2(data.toString()).put("id", id).put("details", details.toJson());
    }

    public JsonObject2 toJson() {
        return toJsonObject();
    }
}
