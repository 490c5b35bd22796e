/*
 * Maps the result object onto UserDetails. Parse failures reach the caller as JsonParsingException
 * and are not logged here.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(JsonObject2 resultObject) {
        super(resultObject);
    }

    /**
     * Parses the result again on each call.
     */
    public UserDetails getUserDetails() throws JsonParsingException {
        return JsonHelperFactory.getParser().parse(getResultObject(), UserDetails.class);
    }
}
