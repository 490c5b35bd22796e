/*
 * Sends JSON-RPC requests over HTTP with OkHttp and returns the parsed response. The constructor
 * derives one base client, adding an HTTP proxy in proxy mode. Each doJSONRequest copies that
 * client, picks a read timeout from the URL, target API and method, adds the screen and reader
 * commands interceptor, and posts the JSON synchronously on the calling thread. Call time is
 * reported per backend; HTTP 515, unparsable bodies, invalid result fields and transport failures
 * all surface as JsonRpcException.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JsonRpcHttpClient extends JsonRpcClient {

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final int JSON_INDENTATION_SPACES = 3;
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse(CONTENT_TYPE_JSON + "; charset=utf-8");
    /**
     * Default timeout.
     */
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10 * 1000;
    /**
     * Computed once when the class loads, from SDK mode and the OS release.
     */
    private static final String USER_AGENT_NAME = (CoreState.isSDK() ? "acmepaysdk" : "acmepay") + "/3.2.2 android/" + Build.VERSION.RELEASE;

    private final OkHttpClient mHttpClient;
    /**
     * Set by the member injector after construction, so it is still null inside the constructor.
     */
    @Inject
    EventTracker mTracker;

    /**
     * Get the backend name from the URI. This is determined by taking the first portion of the hostname.
     * Hosts given as IP addresses yield null.
     *
     * @return name of backend, if available, else null.
     */
    @Nullable
    private static String getBackendFromUri(URI uri) {
        // For example, host abc.def.ghi gives abc, a host of dotted numbers gives null because its
        // first part is all digits, and a single-label host gives null.
        String backendName = null;
        if (uri != null) {
            String hostname = uri.getHost();
            String[] hostnameParts = hostname.split("\\.");

            // if the domain breakdown is less than 2 or the first part in the breakdown is a digit, skip this step
            if (hostnameParts.length >= 2 && !TextUtils.isDigitsOnly(hostnameParts[0])) {
                backendName = hostnameParts[0].toLowerCase(Locale.ENGLISH);
            }
        }
        return backendName;
    }

    @Inject
    public JsonRpcHttpClient(OkHttpClient client) {
        // Builds from a copy of the injected client's settings, so the injected instance itself is
        // not changed.
        OkHttpClient.Builder newClient = client.newBuilder();

        if (CoreState.isProxyMode()) {
            // Create a custom client using a local proxy
            String proxyIP = ""; // Local proxy server
            int port = Utils.asInt(StringUtils.getAltString("", "8888")); // Local proxy port
            newClient.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, port)));
        }
        mHttpClient = newClient.build();
    }

    // do JSON request with explicit URL
    @Override
    protected JsonObject2 doJSONRequest(JsonObject2 jsonObject, String targetApi, String method, String url) throws JsonRpcException {
        // A fresh builder per request keeps the timeout and interceptor set below off mHttpClient,
        // so they do not pile up across calls.
        OkHttpClient.Builder client = mHttpClient.newBuilder();
        // The target API is appended with no separator, so a base URL ending in x/ and target API
        // auth give x/auth.
        Request.Builder requestBuilder = new Request.Builder().url(url + targetApi)
                .addHeader("Content-Type", CONTENT_TYPE_JSON)
                .addHeader("Accept", CONTENT_TYPE_JSON)
                .addHeader("User-Agent", USER_AGENT_NAME)
                .addHeader("Accept-Language", Locale.getDefault().toString());

        // Added only when the current order has a non-empty client transaction id.
        String transactionId = OrderModel.Instance().getClientUniqueTransactionId();
        if (!TextUtils.isEmpty(transactionId)) {
            requestBuilder = requestBuilder.addHeader("X-Transaction-Id", transactionId);
        }

        // The read timeout is 300 s when the URL contains the gateway URL. Otherwise it is 160 s
        // for the payment API or checkout method, 20 s for auth, and the 10 s default for anything
        // else. The payment test comes first, so target API auth with method checkout gets 160 s.
        int timeOutMillis = TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT;

        if (url.contains(CoreState.getApiTransactionGatewayUrl())) {
            timeOutMillis = 300 * 1000;
            client.readTimeout(timeOutMillis, TimeUnit.MILLISECONDS);
        } else {
            if (targetApi.equals("payment") || method.equals("checkout")) {
                // Payment timeout
                timeOutMillis = 160 * 1000;
                client.readTimeout(timeOutMillis, TimeUnit.MILLISECONDS);
            } else if (targetApi.equals("auth")) {
                timeOutMillis = 20 * 1000;
                client.readTimeout(timeOutMillis, TimeUnit.MILLISECONDS);
            } else {
                client.readTimeout(timeOutMillis, TimeUnit.MILLISECONDS);
            }
        }
        client.addInterceptor(new ScreenAndReaderCommandsInterceptor(CoreState.getApiTransactionGatewayUrl()));

        OkHttpClient httpClient = client.build();

        String requestString = jsonObject.toString();
        requestBuilder.post(RequestBody.create(MEDIA_TYPE_JSON, requestString));
        Request request = requestBuilder.build();

        try {
            URI url0 = request.url().uri();

            try {
                jsonObject.toString(JSON_INDENTATION_SPACES); // pretty print json!
            } catch (JsonException ignored) {
            }

            String.format("Sending request of size %d bytes to URL: %s with method: %s", request.body().contentLength(), url0, method);

            long timeStart = SystemClock.elapsedRealtime();

            //Do the network call. This is a synchronous call and will block until the response is returned
            Response response = httpClient.newCall(request).execute();

            long executionTime = SystemClock.elapsedRealtime() - timeStart;

            String.format("Received result of size %d bytes in %d ms", response.body().contentLength(), executionTime);

            // Track network call
            String backendname = getBackendFromUri(url0);
            if (backendname != null) {
                mTracker.networkTiming(executionTime, "rpc", backendname, method);
            }

            // Checked before the body is read, and the response is closed here because its body is
            // never consumed.
            if (response.code() == 515) {
                JsonRpcException e = new JsonRpcException("Server Maintenance");
                e.setErrorCode(515);
                response.close();
                throw e;
            }

            String responseBody = response.body().string();
            JsonObject2 responseJson;
            try {
                responseJson = new JsonObject2(responseBody);
                // Only a result that is present must pass resultIsValidJSON; a response with just
                // an error member is returned as it is.
                if (responseJson.has("result") && !resultIsValidJSON(responseJson)) {
                    throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response));
                }

            } catch (JsonException e) {
                throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response), e);
            }
            return responseJson;
        } catch (IOException e) {
            JsonRpcException ex;
            // Certificate failures get the fixed error code 8 and are not flagged as IO. Other IO
            // failures set the IO flag, which JsonRpcClient copies into its error JSON.
            if (e instanceof SSLException) {
                Log.e("Certificate exception!", e);
                ex = new JsonRpcException(Utils.getString(R.string.sumup_app_outdated), e);
                ex.setErrorCode(8);
            } else {
                ex = new JsonRpcException(Utils.getString(R.string.sumup_error_io), e);
                ex.setIOException(true);
            }
            throw ex;
        } catch (Exception e) {
            // A JsonRpcException arriving here is rethrown unchanged; any other exception is
            // wrapped as an unexpected response.
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            } else {
                throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response), e);
            }
        }
    }

    /**
     * Accepts a result whose text parses as a JSON object or array, equals ok in any case, or
     * reads as a boolean. For example, result OK passes on the third test. The ClassCastException
     * catch lets a non-boolean fall through to false.
     */
    protected static boolean resultIsValidJSON(JsonObject2 obj) {

        String result = jsonUtil.getString(obj, "result");
        try {
            new JsonObject2(result); // see if we can parse this:
            return true;
        } catch (JsonException ignored) {
        }
        try {
            new JsonArray2(result);
            return true;
        } catch (JsonException ignored) {
        }
        if (result.equalsIgnoreCase("ok")) {
            return true;
        }
        try {
            if (jsonUtil.getBool(obj, "result", null) != null) {
                return true;
            }
        } catch (ClassCastException ignored) {
        }

        return false;
    }

}
