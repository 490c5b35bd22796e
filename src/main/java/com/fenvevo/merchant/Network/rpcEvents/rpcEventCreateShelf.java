/*
 * Exposes the shelf created by the server via getSelf.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.Models.kcShelf;

public class rpcEventCreateShelf extends rpcEvent {

    /**
     * Runs after the super constructor has set the envelope; null for error responses.
     */
    protected kcShelf mSelf = isError() ? null : new kcShelf(getResultObject());

    public rpcEventCreateShelf(JsonObject2 resultObject) {
        super(resultObject);
    }

    public kcShelf getSelf() {
        return mSelf;
    }

}
