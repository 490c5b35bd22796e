package model;

import json.JsonObject2;

/**
 * A dispatch user (the driver, or a vehicle's driver) as the server's user info carries it.
 */
public class User {
    public long id;
    public String label = "";
    public String firstName = "";
    public String lastName = "";
    public String avatarId;
    public String app;
    public String city = "";
    public String street = "";

    public User() {
    }

    public User(JsonObject2 json) {
        load(json);
    }

    public void load(JsonObject2 json) {
        id = json.optLong("id", 0);
        label = json.optString("label", "");
        firstName = json.optString("first_name", "");
        lastName = json.optString("last_name", "");
        avatarId = json.optString("avatar_id", null);
        app = json.optString("app", null);
        city = json.optString("city", "");
        street = json.optString("street", "");
    }

    public void parse(JsonObject2 json) {
        load(json);
    }

    public JsonObject2 toJson() {
        JsonObject2 json = new JsonObject2();
        json.put("id", id);
        json.put("label", label);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        json.putOpt("avatar_id", avatarId);
        json.putOpt("app", app);
        json.put("city", city);
        json.put("street", street);
        return json;
    }
}
