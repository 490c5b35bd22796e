package rules;

import json.JsonException;
import json.JsonObject2;

/**
 * A rule of a zone's queue requirements ("rq": "f" for leaving, "t" for entering): which zone it
 * names and what it asks ("type", "value"); null when the object names no zone.
 */
public class ZoneRule {
    public int zoneId;
    public String type;
    public int value;

    public static ZoneRule fromJson(JsonObject2 json) throws JsonException {
        if (!json.has("zone")) {
            return null;
        }
        ZoneRule rule = new ZoneRule();
        rule.zoneId = json.getInt("zone");
        rule.type = json.optString("type", "");
        rule.value = json.optInt("value", 0);
        return rule;
    }
}
