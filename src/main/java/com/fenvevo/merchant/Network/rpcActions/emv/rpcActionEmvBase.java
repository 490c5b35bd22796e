/*
 * Base for EMV RPC actions: each one passes its method name and an empty string to rpcAction, and
 * may add a tx_id param. getEventClass is final, so every subclass reports
 * rpcEventEmvServerResponse as its event class. addReaderBytes packs a list of reader responses
 * into the reader param.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public abstract class rpcActionEmvBase extends rpcAction {
    public static final String PARAM_READER = "reader";


    public rpcActionEmvBase(String method) {
        super(method, "");
    }

    public rpcActionEmvBase(String method, String txID) {
        this(method);
        addKV("tx_id", txID);
    }

    /**
     * A null list adds nothing, while an empty list still adds reader holding an empty responses
     * array.
     */
    protected void addReaderBytes(List<ReaderResponse> responses) {
        if (responses == null) {
            return;
        }

        JsonObject2 object = new JsonObject2();
        JsonArray2 array = new JsonArray2();

        for (ReaderResponse response : responses) {
            JsonObject2 responseObject = new JsonObject2();
            jsonUtil.setBool(responseObject, "is_successful", response.isSuccessful());
            // A failed response sends its reader error code under error instead of the base64
            // bytes.
            if (response.isSuccessful()) {
                jsonEnvelope.addKV(responseObject, "response", response.getBase64String());
            } else {
                jsonEnvelope.addKV(responseObject, "error", response.getReaderError().getErrorCode());
            }
            array.add(responseObject);
        }

        jsonUtil.setArrayObject(object, "responses", array);

        addKV(PARAM_READER, object);
    }

    @Override
    public final Class getEventClass() {
        return rpcEventEmvServerResponse.class;
    }
}
