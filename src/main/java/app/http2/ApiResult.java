/*
 * Declares a parsed response with a status and an optional JSON payload that is read through a
 * caller-supplied Parser.
 */
package app.http2;

import java.io.IOException;

import json.JsonObject2;

public interface ApiResult {
    boolean hasPayload();

    <T> T readPayload(Parser<T> parser);

    int getStatus();

    public interface Parser<T> {
        T read(JsonObject2 jsonObject) throws IOException;
    }
}
