/*
 * Abstract base for requests that send a checkout's app and id, nested under "checkout", to a
 * caller-chosen API and method.
 */
package com.fenvevo.merchant.Network.rpcActions;

import json.JsonObject2;

import com.fenvevo.merchant.Models.CheckoutResponseData;

public abstract class rpcActionTxGwCheckout extends rpcAction {
    public rpcActionTxGwCheckout(String targetApi, String command, CheckoutResponseData data) {
        // targetApi comes first here but second in the base constructor; data must be non-null.
        super(command, targetApi);
        addCheckoutResponseData(data);
    }

    private void addCheckoutResponseData(CheckoutResponseData data) {
        JsonObject2 checkoutJson = new JsonObject2();
        addKV(checkoutJson, "app", data.getApp());
        addKV(checkoutJson, "id", data.getId());
        addKV("checkout", checkoutJson);
    }
}
