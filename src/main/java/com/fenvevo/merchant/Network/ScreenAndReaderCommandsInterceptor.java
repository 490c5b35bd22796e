/*
 * Watches JSON responses from one domain for a result that has both a non-empty reader request
 * list and a show_screen value containing "signature", and reports that case to the backend
 * through LogUtils. All other responses pass through untouched. A JSON response from the domain is
 * read in full and parsed, then replaced by a copy of the same bytes so later handlers can still
 * read the body.
 */
package com.fenvevo.merchant.Network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenvevo.merchant.util.LogUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;

import lombok.SneakyThrows;

public class ScreenAndReaderCommandsInterceptor implements Interceptor {

    private LogUtils mLogUtils;

    private String mDomain;

    public ScreenAndReaderCommandsInterceptor(String domain) {
        this(new LogUtils(), domain);
    }

    public ScreenAndReaderCommandsInterceptor(LogUtils logUtils, String domain) {
        mLogUtils = logUtils;
        mDomain = domain;
    }

    private boolean isJsonResponse(ResponseBody body) {
        // Any media type whose text contains "json" counts, e.g. "application/json;
        // charset=utf-8".
        return body != null && body.contentType() != null && body.contentType().toString().contains("json");
    }

    /**
     * Lets the IOException from reading the body, and any JSON parse error, leave intercept
     * without being declared.
     */
    @SneakyThrows
    @Override
    public Response intercept(Chain chain) {
        final Request request = chain.request();
        final Response response = chain.proceed(request);

        // A plain substring test on the full URL, so the domain may match anywhere in it,
        // including the path or query.
        if (!request.url().toString().contains(mDomain)) {
            return response;
        }

        final ResponseBody body = response.body();
        if (body == null || !isJsonResponse(body)) {
            return response;
        }

        // Reading the bytes consumes the original body, so it cannot be read again.
        final byte[] bytes = body.bytes();
        // Decodes as UTF-8 whatever charset the content type names, and malformed JSON throws out
        // of intercept.
        final JsonElement root = new JsonParser().parse(new String(bytes, "UTF-8"));

        if (root instanceof JsonObject) {
            final JsonObject rpc = (JsonObject) root;
            final JsonElement result = rpc.get("result");

            if (result instanceof JsonObject) {
                final JsonObject object = (JsonObject) result;
                // A "reader" or "requests" value of another JSON type is treated as absent.
                final JsonObject reader = object.get("reader") instanceof JsonObject ? (JsonObject) object.get("reader") : null;
                if (reader != null) {
                    final JsonArray requests = reader.get("requests") instanceof JsonArray ? (JsonArray) reader.get("requests") : null;
                    // An empty requests array is ignored.
                    if (requests != null && requests.size() > 0) {
                        final JsonElement showScreen = object.get("show_screen");
                        // getAsString is only used when show_screen is a primitive.
                        if (showScreen != null && showScreen.isJsonPrimitive() && showScreen.getAsString().contains("signature")) {
                            final JsonObject signatureReaderCommand = new JsonObject();
                            signatureReaderCommand.addProperty("url", request.url().toString());
                            signatureReaderCommand.add("requests", requests);
                            signatureReaderCommand.addProperty("show_screen", showScreen.getAsString());
                            mLogUtils.logToBackend("Received both reader and signature screen in the same response: " + signatureReaderCommand);
                        }
                    }
                }
            }
        }
        // the body was consumed above, so hand on a fresh copy of it
        return response.newBuilder().body(ResponseBody.create(body.contentType(), bytes)).build();
    }
}
