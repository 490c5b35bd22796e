/*
 * Receives the outcome of a login POST, with extra carrying the caller's context object.
 */
package driver.auth;

import json.JsonObject2;

public interface LoginCallback {

    void onSuccess(String company, JsonObject2 response, Object extra);
    void onFailure(String company, int result, int statusCode, JsonObject2 response, Object extra);

}
