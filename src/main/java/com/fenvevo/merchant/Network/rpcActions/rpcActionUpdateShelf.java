/*
 * Builds an "updateShelf" request to the "shelf" API whose "shelf" member is filled by the shelf's
 * own toJson. The response is parsed as rpcEventUpdateShelf.
 */
package com.fenvevo.merchant.Network.rpcActions;

import json.JsonObject2;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;

/**
 * Update shelf
 */
public class rpcActionUpdateShelf extends rpcAction {
    private static final String COMMAND = "updateShelf";

    /**
     * Construct a new RPC to update the given shelf.
     */
    public rpcActionUpdateShelf(kcShelf shelf) {
        super(COMMAND, "shelf");
        JsonObject2 o = new JsonObject2();
        // toJson writes into the empty object passed in; a null shelf throws NullPointerException.
        shelf.toJson(o);
        addKV("shelf", o);
    }

    @Override
    public Class getEventClass() {
        return rpcEventUpdateShelf.class;
    }

}
