/*
 * Wraps a delete-product response; only base rpcEvent accessors apply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventDeleteProduct extends rpcEvent {
    public rpcEventDeleteProduct(JsonObject2 resultObject) {
        super(resultObject);
    }
}
