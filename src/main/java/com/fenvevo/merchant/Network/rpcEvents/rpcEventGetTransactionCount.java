/*
 * Reads result.count from the envelope and returns 0 for error responses.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventGetTransactionCount extends rpcEvent {

    public rpcEventGetTransactionCount(JsonObject2 resultObject) {
        super(resultObject);
    }

    public int getCount() {
        // Reads from the whole envelope using the path result.count.
        return (!isError() ? jsonUtil.getInt(jsonObject(), "result.count") : 0);
    }

}
