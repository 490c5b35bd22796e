/*
 * Wraps the reply to an SMS send and exposes its status message, falling back to an empty string.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventSendSms extends rpcEvent
{
    public rpcEventSendSms(JsonObject2 jsonObject)
    {
        super(jsonObject);
    }

    public String getSmsStatusMessage()
    {
        return jsonUtil.getString(getResultObject(), "status_message", "");
    }
}
