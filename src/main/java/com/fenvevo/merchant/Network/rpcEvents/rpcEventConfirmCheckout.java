/*
 * Reads a confirm-checkout response through the transaction-status accessors, adding nothing.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventConfirmCheckout extends rpcEventGetTransactionStatus {
    public rpcEventConfirmCheckout(JsonObject2 resultObject) {
        super(resultObject);
    }
}
