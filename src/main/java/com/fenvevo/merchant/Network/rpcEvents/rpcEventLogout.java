/*
 * Wraps a logout response; only base rpcEvent accessors apply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventLogout extends rpcEvent {
    private static final String TAG = "rpcEventLogout";

    public rpcEventLogout(JsonObject2 resultObject) {
        super(resultObject);
    }
}
