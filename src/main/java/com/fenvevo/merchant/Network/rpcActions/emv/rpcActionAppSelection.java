/*
 * Builds the select_app EMV action for a transaction and sends the given reader map as the reader
 * param.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import json.JsonObject2;

import java.util.Map;

public class rpcActionAppSelection extends rpcActionEmvBase {

    public rpcActionAppSelection(String txId, Map<String, Object> reader) {
        super("select_app", txId);

        addKV(PARAM_READER, new JsonObject2(reader));
    }

}
