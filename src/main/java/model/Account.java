package model;

import json.JsonObject2;

/** The account a job is billed to, read from the server's account record. */
public class Account extends AccountInfo {
    public void readJson(JsonObject2 json) {
        load(json);
    }
}
