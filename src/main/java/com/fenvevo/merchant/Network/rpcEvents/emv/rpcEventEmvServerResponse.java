/*
 * Wraps a JSON-RPC reply from the server during a card-reader transaction and pulls typed values
 * from its result: reader commands and timeouts, unprotected reader commands, the next action, the
 * transaction and any screens to show. The class keeps no fields of its own, so each getter reads
 * the JSON again on every call and the getters can be called in any order. The list getters log
 * and drop entries they cannot read rather than fail.
 */
package com.fenvevo.merchant.Network.rpcEvents.emv;

import android.text.TextUtils;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.readerlib.pinplus.model.UnprotectedCommand;

import java.util.ArrayList;
import java.util.List;

public class rpcEventEmvServerResponse extends rpcEvent implements rpcEventTransactionInfo {
    public rpcEventEmvServerResponse(JsonObject2 json) {
        super(json);
    }

    public String getLeaveProtectedModeCommand() {
        return jsonUtil.getString(jsonObject(), "result.reader.leave_protected_session");
    }

    public List<String> getReaderRequests() {
        JsonArray2 arrayObject = jsonUtil.getArrayObject(jsonObject(), "result.reader.requests");
        List<String> arrayList = new ArrayList<>();
        // An element that throws while read as a string is logged and skipped, so the list can
        // hold fewer entries than the array.
        for (int i = 0; i < arrayObject.length(); i++) {
            try {
                // keeps the checked exception catchable here
                if (false) {
                    throw (JsonException) null;
                }
                arrayList.add(arrayObject.getString(i));
            } catch (JsonException e) {
                Log.e("JSONException when parsing requests for the reader: ", e);
            }
        }
        return arrayList;
    }

    public List<Integer> getReaderTimeouts() {
        JsonArray2 arrayObject = jsonUtil.getArrayObject(jsonObject(), "result.reader.sdk_timeouts");
        List<Integer> arrayList = new ArrayList<>();
        // Same skip-on-failure rule: if reading the second of three entries throws, only two
        // timeouts come back.
        for (int i = 0; i < arrayObject.length(); i++) {
            try {
                // keeps the checked exception catchable here
                if (false) {
                    throw (JsonException) null;
                }
                arrayList.add(Integer.valueOf(arrayObject.getInt(i)));
            } catch (JsonException e) {
                Log.e("JSONException when parsing timeouts for the reader: ", e);
            }
        }
        return arrayList;
    }

    public List<UnprotectedCommand> getReaderUnprotectedCommands() {
        JsonObject2 commandsObject = jsonUtil.getJSONObject(jsonObject(), "result.reader.unprotected_cmds");
        List<UnprotectedCommand> arrayList = new ArrayList();
        // Walks every command type in enum order and looks each up by its text key, so the result
        // follows the enum order, not the JSON, and types absent from the object are left out.
        for (UnprotectedCommand.Type type : UnprotectedCommand.Type.values()) {
            JsonObject2 commandObject = jsonUtil.getJSONObject(commandsObject, type.getText());
            if (commandObject != null) {
                UnprotectedCommand unprotectedCommand = null;
                try {
                    // keeps the checked exception catchable here
                    if (false) {
                        throw (JsonException) null;
                    }
                    // Both cmd and app_timeout must read without error; if either throws, the
                    // command stays null and is dropped below.
                    unprotectedCommand = new UnprotectedCommand(type, commandObject.getString("cmd"), commandObject.getInt("app_timeout"));
                } catch (JsonException e) {
                    Log.e("Exception during json parsing", e);
                }
                if (unprotectedCommand != null) {
                    arrayList.add(unprotectedCommand);
                }
            }
        }
        return arrayList;
    }

    public String getResultAction() {
        // On an error reply null is returned without reading the result object; a missing action
        // also gives null.
        if (isError()) {
            return null;
        }
        return jsonUtil.getString(getResultObject(), "action", null);
    }

    @Override
    public Transaction getTransaction() {
        if (isError()) {
            return null;
        }
        // The transaction is held as JSON text inside the result; the empty default makes a
        // missing field and an empty one both end as null.
        String emptyIfNull = jsonUtil.getString(getResultObject(), "transaction", "");
        if (TextUtils.isEmpty(emptyIfNull)) {
            return null;
        }
        try {
            return JsonHelperFactory.getParser().parseModel(emptyIfNull, Transaction.class);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse transaction object from " + getClass().getCanonicalName() + "event", e);
            return null;
        }
    }

    public String getTransactionMessageKey() {
        // The path is relative to the result object, and unlike the action and transaction getters
        // there is no error check first.
        return jsonUtil.getString(getResultObject(), "reader.transaction_message_key", null);
    }

    public String getTxId() {
        return jsonUtil.getString(jsonObject(), "result.tx_id");
    }

    public List<Screen> getUnsolicitedMessageScreens() {
        // Absent screens give null, and so does text that fails to parse, so the return value
        // cannot tell the two apart.
        String string = jsonUtil.getString(jsonObject(), "result.notification_screens");
        if (string == null) {
            return null;
        }
        List<Screen> list = null;
        try {
            list = JsonHelperFactory.getParser().parseModelList(string, Screen[].class);
        } catch (JsonParsingException e) {
            Log.e("Exception during json parsing", e);
        }
        return list;
    }

    public boolean hasSignatureScreen() {
        if (hasScreens()) {
            JsonArray2 arrayObject = jsonUtil.getArrayObject(getResultObject(), "screens");
            for (int i = 0; i < arrayObject.length(); i++) {
                try {
                    // A screen counts when its type equals the enum name ignoring case; a screen
                    // without a type reads as empty and never matches.
                    if (jsonUtil.getString(arrayObject.getJSONObject(i), "type", "").equalsIgnoreCase(Screen.Type.SIGNATURE.name())) {
                        return true;
                    }
                } catch (JsonException e) {
                    // An unreadable screen entry aborts with an unchecked exception here, whereas
                    // the progress-screen check below logs it and moves on.
                    throw new IllegalStateException("Can not parse the list" + e);
                }
            }
        }
        return false;
    }

    public boolean hasTransactionProgressScreen() {
        if (hasScreens()) {
            JsonArray2 arrayObject = jsonUtil.getArrayObject(getResultObject(), "screens");
            for (int i = 0; i < arrayObject.length(); i++) {
                try {
                    if (jsonUtil.getString(arrayObject.getJSONObject(i), "type", "").equalsIgnoreCase(Screen.Type.TRANSACTION_PROGRESS.name())) {
                        return true;
                    }
                } catch (JsonException e) {
                    Log.e("JsonException when parsing screens list ", e);
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        Object[] objArr = new Object[]{getTxId(), getTransactionMessageKey(), getResultAction()};
        return String.format("rpcEventEmvServerResponse { tx_id: %s, transaction_message_key: %s, action: %s}", objArr);
    }
}
