package model;

import json.JsonException;
import json.JsonObject2;

/**
 * A chat template the company defines ("im_tmpl.tmpls"): its id, text, colour, kind and who it may
 * be sent to.
 */
public class ChatTemplate {
    public int id;
    public String text = "";
    public String color = "#909090";
    public int kind;
    public int targets;

    public void fromJson(JsonObject2 json) throws JsonException {
        id = json.getInt("id");
        text = json.optString("text", "");
        color = json.optString("color", color);
        kind = json.optInt("kind", 0);
        targets = json.optInt("targets", 0);
    }
}
