package model;

import json.JsonObject2;

/**
 * A customer account as the dispatch server's account record carries it: id, name, the label shown
 * to the driver, the account number and its settings (a JSON text).
 */
public class AccountInfo {
    public long id;
    public String name;
    public String label;
    public String number;
    public String settings;

    public void load(JsonObject2 json) {
        id = json.optLong("id", 0);
        name = json.optString("name", null);
        label = json.optString("label", name);
        number = json.optString("number", null);
        JsonObject2 s = json.optObject("settings");
        settings = s != null ? s.toString() : json.optString("settings", null);
    }

    public void fromJson(JsonObject2 json) {
        load(json);
    }
}
