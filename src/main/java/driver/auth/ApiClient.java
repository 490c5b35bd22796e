/*
 * Sends a JSON body as a UTF-8 POST to a fixed URL through the shared HttpExecutor and turns the
 * reply into callback calls. A ResponseHandler first records the HTTP status and the parsed JSON
 * body in onResponse. onComplete then reports success only when the status is 200 and no internal
 * error code was set. Otherwise the callback gets the error code, the status and whatever body was
 * parsed.
 */
package driver.auth;

import http.HttpExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import json.JsonException;
import json.JsonObject2;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ApiClient
{

    protected String url = "";

    protected ApiClient(String url) {
        this.url = url;
    }

    protected void postJson(JsonObject2 json, LoginCallback callback, Object context)
    {
        try {
            // The current-time query parameter makes each request URL distinct, alongside the
            // no-cache header, so an earlier cached reply is not reused.
            HttpPost req = new HttpPost(url + "?tcs_=" + Long.toString(System.currentTimeMillis()));
            req.setHeader("Cache-Control", "no-cache");
            req.setHeader("Content-Type", "application/json");
            req.setEntity(new StringEntity(json.toString(),  "UTF-8"));
            HttpExecutor.getInstance().execute(req, new ResponseHandler("", context, callback));
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    /**
     * One handler is created per request. Its fields carry state from onResponse to onComplete, so
     * onComplete must run after onResponse to see the status and body.
     */
    private class ResponseHandler implements HttpExecutor.HttpResultHandler {

        String tag;
        Object context;
        LoginCallback callback;


        int statusCode = 0;
        int errorCode  = 0;
        JsonObject2 response;

        public ResponseHandler(String tag, Object context, LoginCallback callback) {
            this.tag = tag;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onComplete() {

            // A 200 reply whose body fails to parse still goes to onFailure, because errorCode is
            // then nonzero.
            if (statusCode == 200 && errorCode == 0) {
                callback.onSuccess(tag, response, context);
            } else {
                callback.onFailure(tag, errorCode, statusCode, response, context);
            }
        }

        @Override
        public int onResponse(HttpResponse response, int result) {

            // A nonzero executor result or a missing response is recorded as 32768, the same code
            // used when reading the body fails below. 16384 marks a body that is not valid JSON.
            if( result != 0 || response == null ) {
                errorCode = 32768;
                return errorCode;
            }

            StatusLine statusLine = response.getStatusLine();
            if( statusLine != null ) {
                statusCode = statusLine.getStatusCode();
            }

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                final String str = out.toString();
                out.close();
                this.response = new JsonObject2( str );
                errorCode = 0;
            } catch (IOException e) {
                errorCode = 32768;
            } catch (JsonException e) {
                errorCode = 16384;
            }

            return errorCode;
        }
    }


}
