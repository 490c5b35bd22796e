/*
 * Adds an access-token lookup to the user-details response by reading result.accesstoken from the
 * envelope.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventLogin extends rpcEventGetDetails {

    public rpcEventLogin(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public String getAccessToken() {
        // Null both on error and when the token is absent.
        return !isError() ? jsonUtil.getString(jsonObject(), "result.accesstoken", null)
                : null;
    }

}
