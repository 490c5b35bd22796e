/*
 * Reads a checkout response's result: checkout app, id and public key, merchant code, server
 * transaction id, transaction code, tx_id and an embedded transaction. Each instance accessor
 * declared here checks isError() first. For error envelopes it returns null or an empty string
 * without touching the result.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventCheckout extends rpcEventGetTransactionStatus implements rpcEventReceiptDataResponse {
    public rpcEventCheckout(JsonObject2 resultObject) {
        super(resultObject);
    }

    /**
     * True only for the SUCCESSFUL code; every other value gives false.
     */
    public static boolean checkTransactionStatus(int status) {
        return status == TransactionStatus.SUCCESSFUL.getCode();
    }

    public CheckoutResponseData getCheckoutResponseData() {
        if (isError()) return null;

        CheckoutResponseData data = new CheckoutResponseData();
        data.setApp(jsonUtil.getString(getResultObject(), "checkout.app"));
        data.setId(jsonUtil.getString(getResultObject(), "checkout.id"));
        // Only public_key has an explicit null default.
        data.setPublicKey(jsonUtil.getString(getResultObject(), "checkout.public_key", null));

        return data;
    }

    @Override
    public String getMerchantCode() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "merchant_code", "");
    }

    @Override
    public String getServerTransactionId() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "server_transaction_id", "");
    }

    @Override
    public Transaction getTransaction() {
        if (isError()) return null;

        // The transaction arrives as a string. An empty string means there is none, and a parse
        // failure is logged; both give null.
        String jsonTransaction = jsonUtil.getString(getResultObject(), "transaction", "");
        if (!TextUtils.isEmpty(jsonTransaction)) {
            try {
                return JsonHelperFactory.getParser().parseModel(jsonTransaction, Transaction.class);
            } catch (JsonParsingException e) {
                Log.e("Unable to parse transaction object from " + this.getClass().getCanonicalName() + "event",
                        e);
            }
        }

        return null;
    }

    @Override
    public String getTransactionCode() {
        return isError() ? "" : jsonUtil.getString(getResultObject(), "transaction_code", "");
    }

    public String getTxId() {
        // tx_id is read with no explicit default, unlike merchant_code and the codes above.
        return isError() ? "" : jsonUtil.getString(getResultObject(), "tx_id");
    }
}
