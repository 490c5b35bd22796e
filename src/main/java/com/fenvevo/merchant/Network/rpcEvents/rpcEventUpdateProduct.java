/*
 * Update-product reply, read exactly as a create-product reply.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

public class rpcEventUpdateProduct extends rpcEventCreateProduct
{
    public rpcEventUpdateProduct(JsonObject2 jsonObject)
    {
        super(jsonObject);
    }
}
