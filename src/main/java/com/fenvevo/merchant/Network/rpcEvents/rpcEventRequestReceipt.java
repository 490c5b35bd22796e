/*
 * Wraps a request-receipt response; only base rpcEvent accessors apply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventRequestReceipt extends rpcEvent {
    public rpcEventRequestReceipt(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }
}
