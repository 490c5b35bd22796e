/*
 * Immutable result of a transaction: its id, status, optional result JSON, and optional error
 * message and code. Callers read the fields through getters; hasScreens looks for a screens entry
 * in the JSON, and isSuccessful checks the status.
 */
package com.fenvevo.merchant.events;

import json.JsonException;
import json.JsonObject2;

import com.fenvevo.merchant.Models.TransactionStatus;

public class CompleteTransactionEvent {

	private final int mErrorCode;
	private final String mErrorMessage;
	private final String mJson;
	private final TransactionStatus mStatus;
	private final String mTxId;

	public CompleteTransactionEvent(String transactionId, TransactionStatus successful) {
		this(transactionId, successful, null);
	}

	/**
	 * The shorter constructors chain here with no error, meaning a null message and code 0.
	 */
	public CompleteTransactionEvent(String transactionId, TransactionStatus status, String json) {
		this(transactionId, status, json, null, 0);
	}

	public CompleteTransactionEvent(String transactionId, TransactionStatus status, String json, String errorMessage, int errorCode) {
		mTxId = transactionId;
		mStatus = status;
		mJson = json;
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public String getResultJson() {
		return mJson;
	}

	public TransactionStatus getStatus() {
		return mStatus;
	}

	public String getTransactionId() {
		return mTxId;
	}

	/**
	 * Parses the JSON again on each call, so null or malformed JSON gives false.
	 */
	public boolean hasScreens() {
		try {
			if (mJson != null) {
				JsonObject2 obj = new JsonObject2(mJson);
				return obj.opt("screens") != null;
			}
		} catch (JsonException e) {

		}
		return false;
	}

	public boolean isSuccessful() {
		return mStatus == TransactionStatus.SUCCESSFUL;
	}
}
