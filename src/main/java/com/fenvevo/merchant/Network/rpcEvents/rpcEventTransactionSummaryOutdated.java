/*
 * Holds the reply to a transaction-summary check, keeping its result object and reporting whether
 * the server flagged the summary as outdated.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

public class rpcEventTransactionSummaryOutdated extends rpcEvent {
	private JsonObject2 mResponse = null;

	public rpcEventTransactionSummaryOutdated(JsonObject2 jsonObject) {
		super(jsonObject);
		// The result object is read once here and reused by the getter below.
		mResponse = (JsonObject2) jsonUtil.getObject(jsonObject, "result");
	}

	public boolean getTransactionOutdated() {
		return jsonUtil.getBool(mResponse, "outdated");
	}
}
