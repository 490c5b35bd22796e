/*
 * Reads a create-product response the same way as a fetched product.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventCreateProduct extends rpcEventGetProduct {

    public rpcEventCreateProduct(JsonObject2 envelope) {
        super(envelope);
    }

}
