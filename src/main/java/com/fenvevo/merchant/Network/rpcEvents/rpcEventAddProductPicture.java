/*
 * Parses an add-picture response like a created product, exposing kcProduct via getSelf.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventAddProductPicture extends rpcEventCreateProduct {
    public rpcEventAddProductPicture(JsonObject2 envelope) {
        super(envelope);
    }
}
