/*
 * Update-shelf reply, read exactly as a create-shelf reply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventUpdateShelf extends rpcEventCreateShelf
{
    public rpcEventUpdateShelf(JsonObject2 jsonObject)
    {
        super(jsonObject);
    }
}
