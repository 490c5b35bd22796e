/*
 * Reads a cancel-checkout response through rpcEventCheckout's accessors, adding nothing.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventCancelCheckout extends rpcEventCheckout {
    public rpcEventCancelCheckout(JsonObject2 resultObject) {
        super(resultObject);
    }
}
