/*
 * Wraps a checkout response envelope; only the base rpcEvent accessors are available.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventCheckoutResponse extends rpcEvent {
    public rpcEventCheckoutResponse(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }
}
