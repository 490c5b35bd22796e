/*
 * Builds the start action that opens an EMV flow, with no tx_id. The reader param holds the device
 * info from createReaderInfo plus an optional protected-mode payload, and checkout holds the app
 * and id.
 */
package com.fenvevo.merchant.Network.rpcActions.emv;

import json.JsonObject2;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

public class rpcActionStartEmvFlow extends rpcActionEmvBase {

    public rpcActionStartEmvFlow(CheckoutResponseData data, ReaderResponse response, CardReaderDeviceInfo deviceInfo) {
        super("start");

        addReaderStart(response, deviceInfo);
        addCheckoutInfo(data);
    }

    /**
     * data must not be null, since its app and id are read directly.
     */
    private void addCheckoutInfo(CheckoutResponseData data) {
        JsonObject2 object = new JsonObject2();
        jsonUtil.setString(object, "app", data.getApp());
        jsonUtil.setString(object, "id", data.getId());

        addKV("checkout", object);
    }

    protected void addReaderStart(ReaderResponse response, CardReaderDeviceInfo deviceInfo) {
        JsonObject2 object = createReaderInfo(deviceInfo);
        // A null response leaves out enter_protected_mode.
        if (response != null) {
            jsonUtil.setString(object, "enter_protected_mode", response.getBase64String());
        }

        addKV(PARAM_READER, object);
    }
}
