/*
 * Reads the otpToken string from the result and returns null when it is absent.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventGetDashboardToken extends rpcEvent {
    public rpcEventGetDashboardToken(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public String getToken() {
        return jsonUtil.getString(getResultObject(), "otpToken", null);
    }

}
