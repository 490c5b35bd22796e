/*
 * Builds the send_signature action for a transaction and nests the given signature JSON as
 * tx.signature in the params.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;

public class rpcActionSendSignature extends rpcActionEmvBase {

    public rpcActionSendSignature(String txId, JsonObject2 jsonSignature) {
        super("send_signature", txId);

        JsonObject2 tx = new JsonObject2();
        jsonEnvelope.addKV(tx, "signature", jsonSignature);
        addKV("tx", tx);
    }
}
