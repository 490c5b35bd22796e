/*
 * Reads transaction details from a status response: the transaction_id as a string or an int, the
 * numeric status mapped to TransactionStatus, and an embedded transaction parsed into the
 * Transaction model.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventGetTransactionStatus extends rpcEvent implements rpcEventTransactionInfo {

    public rpcEventGetTransactionStatus(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    public String getCheckoutTransactionId() {
        return jsonUtil.getString(getResultObject(), "transaction_id", "");
    }

    public int getCheckoutTransactionIdAsInt() {
        // Returns -1 when transaction_id is absent, where the string getter returns an empty
        // string.
        return jsonUtil.getInt(getResultObject(), "transaction_id", -1);
    }

    @Override
    public Transaction getTransaction() {
        // Unlike the other accessors here, this one checks isError() first. An empty transaction
        // string and a logged parse failure both return null.
        if (isError()) return null;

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

    public TransactionStatus getTransactionStatus() {
        // A missing status becomes -1 before the lookup, and TransactionStatus.valueOf decides
        // what that maps to.
        return TransactionStatus.valueOf(jsonUtil.getInt(getResultObject(), "status", -1));
    }

}
