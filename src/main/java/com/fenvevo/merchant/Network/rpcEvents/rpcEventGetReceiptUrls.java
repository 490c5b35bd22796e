/*
 * Turns the result object into a map of strings through the JSON parser.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import java.util.Map;

public class rpcEventGetReceiptUrls extends rpcEvent {
    public rpcEventGetReceiptUrls(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public Map<String, String> getUrls() {
        // This is a raw Map, so the string value types are not checked when it is returned as
        // Map<String, String>.
        Map map = null;
        try {
            map = JsonHelperFactory.getParser()
                                   .parse(getResultObject(), Map.class);
        } catch (JsonParsingException e) {
            // On failure the result is logged and null is returned.
            Log.e(String.format("Failed to parse URL response: %s", getResultObject()), e);
        }

        return map;
    }
}
