package model;

import json.JsonObject2;

/**
 * A dispatch job as the server's job queue carries it.
 */
public class Job {
    public long id;

    public JsonObject2 toJsonObject() {
        return new JsonObject2().put("id", id);
    }
}
