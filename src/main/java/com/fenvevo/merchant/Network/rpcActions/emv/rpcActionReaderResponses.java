/*
 * Sends reader output for a transaction under the reader param: either a list of responses as
 * send_responses, or one processing result as insert_card under insert_processing_result.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class rpcActionReaderResponses extends rpcActionEmvBase {

    /**
     * Sets only the method, with no tx_id, and leaves the params to the subclass.
     */
    public rpcActionReaderResponses(String method) {
        super(method);
    }

    protected void addReaderInteger(String key, Integer value) {
        JsonObject2 object = new JsonObject2();
        jsonUtil.setInt(object, key, value);

        addKV(PARAM_READER, object);
    }

    public rpcActionReaderResponses(String txId, List<ReaderResponse> responses) {
        super("send_responses", txId);

        addReaderBytes(responses);
    }

    public rpcActionReaderResponses(String txId, Integer processingResult) {
        super("insert_card", txId);

        addReaderInteger("insert_processing_result", processingResult);
    }

}
