/*
 * Parses the result into FirmwareInfo for a firmware update check.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

public class rpcEventGetFirmwareUpdateInfo extends rpcEvent {
    public rpcEventGetFirmwareUpdateInfo(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public FirmwareInfo getFirmwareInfo() {
        // Error responses and parse failures both return null. A failure only prints a stack
        // trace, so callers cannot tell the two apart.
        if (isError()) return null;
        try {
            return JsonHelperFactory.getParser()
                                    .parse(getResultObject(), FirmwareInfo.class);
        } catch (JsonParsingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
