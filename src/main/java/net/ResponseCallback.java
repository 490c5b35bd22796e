package net;

import json.JsonObject2;

/**
 * Result of one dispatch request. requestName is the request's path, tag the caller's object.
 * onError returns the status left over, which the client hands on to its ApiContext (0: handled).
 */
public interface ResponseCallback {
    void onResponse(String requestName, Object tag, JsonObject2 response);

    int onError(String requestName, Object tag, int statusCode);
}
