/*
 * Wraps a JSON message for CardReaderManager.logToBackend, keeping the given object reference.
 */
package com.fenvevo.readerlib.model;

import json.JsonObject2;

public class BackendLogEvent {

    private final JsonObject2 mMessage;

    public BackendLogEvent(JsonObject2 message) {
        mMessage = message;
    }

    public JsonObject2 getMessage() {
        return mMessage;
    }
}
