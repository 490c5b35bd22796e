package app.http2;

import java.io.IOException;

import json.JsonException;
import json.JsonObject2;

/**
 * Reads a backend response body, {"status": code, "payload": {...}}, into an ApiResult; the
 * payload is absent when the body has none or it is null.
 */
final class JsonResponseParser implements HttpResponseParser {
    @Override
    public ApiResult parse(String body) throws IOException {
        try {
            JsonObject2 json = new JsonObject2(body);
            JsonObject2 payload = json.isNull("payload") ? null : json.getJsonObject("payload");
            return new SuccessResult(json.getInt("status"), payload);
        } catch (JsonException e) {
            throw new IOException("Syntax error", e);
        }
    }
}
