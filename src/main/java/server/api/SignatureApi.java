/*
 * Runs a two-step signature flow against the company API. prepareSignature posts the reference and
 * signee as multipart form text and maps the reply to a SignaturePrepareResponse. uploadSignature
 * then uses that response's signature id and token to post the signature bitmap, scaled to
 * 400x200, as a PNG. Both methods build the URL from session state and send through HttpExecutor
 * with an anonymous SignatureResponseHandler: onResponse parses the body, and onComplete chooses
 * between its abstract onSuccess and onError. Callers get no failure detail, because every failure
 * path calls the no-argument onError.
 */
package server.api;

import app.jobs.SessionManager;

import android.graphics.Bitmap;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.driver.data.signature.SignatureMetadata;
import com.cyridor.driver.data.signature.SignaturePrepare;
import com.cyridor.driver.data.signature.SignaturePrepareResponse;
import com.cyridor.driver.data.signature.SignatureUpload;

import http.HttpExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class SignatureApi {

    /**
     * Provides the API server and company id used in both URLs.
     */
    private SessionManager driverApp;

    public interface SignaturePrepareCallback {
        public abstract void onSuccess(SignaturePrepareResponse signaturePrepareResponse);
        public abstract void onError();
    }


    public interface SignatureMetadataCallback {
        void onSuccess(SignatureMetadata metadata);
        void onError();
    }

    public SignatureApi(SessionManager appContext) {
        driverApp = appContext;
    }

    public void prepareSignature(final SignaturePrepare prepare, String token, final SignaturePrepareCallback callback) throws java.io.UnsupportedEncodingException {
        String url = String.format("%s/api/v1/company/%d/signature/prepare", driverApp.getSessionState().apiServer, driverApp.getSession().companyId);
        HttpPost postRequest = new HttpPost(url);
        postRequest.setHeader("Cache-Control", "no-cache");
        postRequest.setHeader("Authorization", "Bearer " + token);
        // This fixed boundary is also given to the builder further down, so the hand-set header
        // matches the body. Changing one string means changing the other.
        String boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
        postRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Text parts are sent as UTF-8 plain text.
        StringBody referenceBody = new StringBody(prepare.reference, ContentType.create("text/plain", "UTF-8"));
        multipartEntityBuilder.addPart("reference", referenceBody);
        StringBody signeeBody = new StringBody(prepare.signee, ContentType.create("text/plain", "UTF-8"));
        multipartEntityBuilder.addPart("signee", signeeBody);
        multipartEntityBuilder.setBoundary(boundary);

        postRequest.setEntity(multipartEntityBuilder.build());

        // The tag is null because the callbacks here close over the caller's callback instead.
        HttpExecutor.getInstance().execute(postRequest, new SignatureResponseHandler(null) {
            @Override
            public void onSuccess(JsonObject2 json, Object tag) {
                // The JSON is turned back into text and read by CommonJSONMapper. A mapping
                // IOException falls through to callback.onError.
                if (json != null) {
                    try {
                        SignaturePrepareResponse signaturePrepareResponse = CommonJSONMapper.get().readValue(json.toString(), SignaturePrepareResponse.class);
                        callback.onSuccess(signaturePrepareResponse);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                callback.onError();
            }

            @Override
            public void onError(int error, int status_code, JsonObject2 json, Object tag) {
                callback.onError();
            }
        });
    }

    public void uploadSignature(SignatureUpload data, final SignatureMetadataCallback callback) {
        // Uses the id and token from the prepare step, so prepareSignature must have succeeded and
        // its response must be stored in data first.
        String url = String.format("%s/api/v1/company/%d/signature/%s/document", driverApp.getSessionState().apiServer, driverApp.getSession().companyId, data.signaturePrepareResponse.signature._id);
        HttpPost postRequest = new HttpPost(url);
        postRequest.setHeader("Cache-Control", "no-cache");
        postRequest.setHeader("Authorization", "Bearer " + data.signaturePrepareResponse.token);
        String boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";
        postRequest.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);


        // Scales to exactly 400x200 whatever the source aspect ratio, with filtering off. PNG is
        // lossless, so the quality value 100 has no effect.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(data.signature, 400, 200, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addPart("document", new ByteArrayBody(byteArray, "signature.png"));
        multipartEntityBuilder.setBoundary(boundary);

        postRequest.setEntity(multipartEntityBuilder.build());

        HttpExecutor.getInstance().execute(postRequest, new SignatureResponseHandler(null) {
            @Override
            public void onSuccess(JsonObject2 json, Object tag) {
                try {
                    // The reply must contain a "metadata" object. If it is missing or cannot be
                    // mapped, the callback gets onError.
                    JsonObject2 metadataJson = json.optJsonObject("metadata");
                    if(metadataJson!=null) {
                        SignatureMetadata metadata = CommonJSONMapper.get().readValue(metadataJson.toString(), SignatureMetadata.class);
                        callback.onSuccess(metadata);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                callback.onError();
            }

            @Override
            public void onError(int error, int status_code, JsonObject2 json, Object tag) {
                callback.onError();
            }
        });
    }

    /**
     * Parses the HTTP reply like DocumentResponseHandler, but passes the outcome to its own
     * abstract methods instead of a separate callback object.
     */
    abstract class SignatureResponseHandler implements HttpExecutor.HttpResultHandler {
        Object tag;

        int statusCode = 0;
        int error = 0;
        JsonObject2 response;

        public SignatureResponseHandler(Object t) {
            tag = t;
        }


        @Override
        public void onComplete() {
            // Only status 200 with no recorded error is a success. Any other code, such as 201,
            // goes to onError.
            if (statusCode == 200 && error == 0) {
                onSuccess(response, tag);
            } else {
                onError(error, statusCode, response, tag);
            }
        }

        @Override
        public int onResponse(HttpResponse httpResponse, int error) {
            try {
                // A transport error or a missing response becomes 32768, and statusCode stays 0.
                if (error != 0 || httpResponse == null) {
                    this.error = 32768;
                } else {
                    StatusLine status = httpResponse.getStatusLine();
                    if (status != null) {
                        statusCode = status.getStatusCode();
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(baos);
                    String json = baos.toString("UTF-8");
                    baos.close();

                    // A body that is not a JSON object sets error to 32768 and leaves response
                    // null.
                    response = new JsonObject2(json);

                    this.error = 0;
                }
            } catch (IOException ex) {
                this.error = 32768;
            } catch (JsonException ex) {
                this.error = 32768;
            }

            return this.error;
        }

        public abstract void onSuccess(JsonObject2 json, Object tag);

        public abstract void onError(int error, int status_code, JsonObject2 json, Object tag);
    }
}
