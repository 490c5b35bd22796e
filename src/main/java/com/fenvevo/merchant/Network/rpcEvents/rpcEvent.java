/*
 * Wraps a JSON-RPC response envelope and reads its error and result members. An envelope counts as
 * an error whenever it holds an error member. Every error accessor goes through getErrorAsJson,
 * which returns null when either the envelope or that member is missing. The result and id
 * accessors call jsonObject() directly, so they need a non-null envelope.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import android.text.TextUtils;

import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;

public class rpcEvent extends jsonEnvelope implements rpcProtocol {
    public rpcEvent(JsonObject2 jsonEnvelope) {
        super(jsonEnvelope);
    }

    /**
     * Parses the error object's text into the Error model, logs a parse failure and returns null
     * for it. isError() must be true, since this calls toString() on the error object.
     */
    public com.fenvevo.merchant.serverdriven.model.Error getError() {
        try {
            return JsonHelperFactory.getParser()
                    .parseModel(getErrorAsJson().toString(), com.fenvevo.merchant.serverdriven.model.Error.class);
        } catch (JsonParsingException e) {
            Log.e("Error parsing JSON to Error", e);
        }

        return null;
    }

    public JsonObject2 getErrorAsJson() {
        if (jsonObject() != null) {
            // The cast expects error, when present, to be a JSON object.
            return (JsonObject2) jsonObject().opt("error");
        }
        return null;
    }

    public int getErrorCode() {
        // Gives 0 both for non-error envelopes and for errors that lack a code.
        return (isError() ? jsonUtil.getInt(getErrorAsJson(), "code", 0) : 0);
    }

    /**
     * @return Error message that can be displayed to the user without further modification
     */
    public String getPrintableErrorMessage() {
        if (!isError()) {
            return "";
        }
        if (jsonObject() == null) {
            return Utils.getString(R.string.sumup_error_unexpected_response);
        }
        return getUserReadableErrorMessage();
    }

    public JsonObject2 getResultObject() {
        return (JsonObject2) jsonObject().opt("result");
    }

    public String getResultString() {
        JsonObject2 resultObject = jsonObject().getObject("result");
        return resultObject == null ? null : resultObject.toString();
    }

    public String getTechnicalErrorMessage() {
        return getErrorAsJson() != null ? jsonUtil.getString(getErrorAsJson(), "message", null) : null;
    }

    public String getTransactionId() {
        Object id = jsonObject().opt("id");
        return id != null ? (String) id : null;
    }

    public String getUserReadableErrorMessage() {
        // Takes data.message from the error object and falls back to the technical message;
        // returns null when there is no error object.
        return getErrorAsJson() != null ?
                jsonUtil
                        .getString(getErrorAsJson(), "data.message", getTechnicalErrorMessage())
                : null;
    }

    public boolean hasScreens() {
        // A missing screens key defaults to empty, which gives false.
        String screens = jsonUtil.getString(getResultObject(), "screens", "");
        return !TextUtils.isEmpty(screens);
    }

    public boolean isError() {
        return getErrorAsJson() != null;
    }

    public boolean isIOError() {
        return jsonUtil.getBool(getErrorAsJson(), "isIOException");
    }
}
