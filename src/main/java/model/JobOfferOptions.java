package model;

import json.JsonException;
import json.JsonObject2;

/**
 * How job offers are shown ("joboffer_opt"): whether the pickup and destination are hidden.
 */
public class JobOfferOptions {
    public boolean hidePickup;
    public boolean hideDest;

    public void parse(JsonObject2 json) throws JsonException {
        hidePickup = json.optInt("hide_pickup", 0) != 0;
        hideDest = json.optInt("hide_dest", 0) != 0;
    }
}
