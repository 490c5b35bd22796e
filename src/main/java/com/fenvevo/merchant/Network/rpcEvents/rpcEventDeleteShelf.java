/*
 * Wraps a delete-shelf response; only base rpcEvent accessors apply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventDeleteShelf extends rpcEvent {
    public rpcEventDeleteShelf(JsonObject2 envelope) {
        super(envelope);
    }
}
