/*
 * Builds a start action that sends one reader response, as a one-element responses array under
 * reader, plus the checkout app and id.
 */
package com.fenvevo.merchant.Network.rpcActions.pinplus;

import json.JsonObject2;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcActions.emv.rpcActionReaderResponses;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.Collections;

public class rpcActionDeviceInfo extends rpcActionReaderResponses {

    public rpcActionDeviceInfo(CheckoutResponseData data, ReaderResponse response) {
        super("start");

        // response must not be null, because addReaderBytes skips only a null list and not a null
        // element.
        addReaderBytes(Collections.singletonList(response));
        addCheckoutInfo(data);
    }

    private void addCheckoutInfo(CheckoutResponseData data) {
        JsonObject2 object = new JsonObject2();
        jsonUtil.setString(object, "app", data.getApp());
        jsonUtil.setString(object, "id", data.getId());

        addKV("checkout", object);
    }
}
