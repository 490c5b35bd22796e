/*
 * Supplies kcProduct factories to rpcEventEntity: empty on error, otherwise built from the result
 * object.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.Models.kcProduct;

public class rpcEventGetProduct extends rpcEventEntity<kcProduct> {
    public rpcEventGetProduct(JsonObject2 resultObject) {
        super(resultObject);
    }

    @Override
    kcProduct newInstance() {
        return new kcProduct();
    }

    @Override
    kcProduct newInstance(Object parseParameter) {
        // The cast expects the result to be a JsonObject2.
        return new kcProduct((JsonObject2) parseParameter);
    }
}
