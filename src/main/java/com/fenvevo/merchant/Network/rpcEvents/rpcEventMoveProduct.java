/*
 * Exposes the shelfId from a move-product result.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventMoveProduct extends rpcEvent {
    /**
     * Set after the super constructor; empty on error or when shelfId is absent.
     */
    protected final String mShelfId =
            (!isError() ? jsonUtil.getString(getResultObject(), "shelfId", "") : "");

    public rpcEventMoveProduct(JsonObject2 resultObject) {
        super(resultObject);
    }
    public String getShelfId() {
        return mShelfId;
    }
}
