/*
 * Builds requests for the company's document service and passes them to the shared HttpExecutor.
 * upload sends a file as a multipart POST, and fetchMetadata sends a GET for one id. buildIdUrl
 * only returns a URL string and sends nothing. Every request gets its own DocumentResponseHandler:
 * its onResponse stores the status code and the parsed JSON body, and its onComplete then calls
 * onSuccess or onError on the caller's callback. getBaseUrl reads the session on every call, so a
 * session and its API server must be set before any method here is used.
 */
package server.api;

import android.webkit.MimeTypeMap;

import json.JsonException;
import json.JsonObject2;

import com.cyridor.driver.app.DriverApp;

import http.HttpExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class DocumentApi {

    /**
     * Source of the session state that getBaseUrl reads on each call.
     */
    private DriverApp driverApp;

    public interface DocumentCallback {
        public abstract void onSuccess(JsonObject2 json, Object tag);
        public abstract void onError(int error, int status_code, JsonObject2 json, Object tag);
    }

    public DocumentApi(DriverApp appContext) {
        driverApp = appContext;
    }

    public void upload(String jwt, File file, DocumentCallback callback, Object tag) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The MIME type comes from the file extension, for example "scan.pdf" gives "pdf" and then
        // the MimeTypeMap lookup. A path with no dot, or an extension the map does not know, falls
        // back to ContentType.DEFAULT_BINARY.
        String mimeType = getMimeType(file.getPath());
        ContentType contentType = mimeType != null ? ContentType.create(mimeType) : ContentType.DEFAULT_BINARY;
        multipartEntityBuilder.addPart("document", new FileBody(file, contentType, file.getName()));
        multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));

        HttpEntity httpEntity = multipartEntityBuilder.build();

        HttpPost postRequest = new HttpPost(getBaseUrl() + "upload");
        postRequest.setHeader("Cache-Control", "no-cache");
        postRequest.setHeader("Authorization", "Bearer " + jwt);
        // The Content-Type header is taken from the built entity so that it carries the multipart
        // boundary the builder generated. A hand-written header would not match the body.
        postRequest.setHeader(httpEntity.getContentType());
        postRequest.setEntity(httpEntity);

        HttpExecutor.getInstance().execute(postRequest, new DocumentResponseHandler(tag, callback));
    }

    public void fetchMetadata(String jwt, String id, DocumentCallback callback, Object tag) {

        String url = getBaseUrl() + "metadata/ids/" + id;

        HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("Authorization", "Bearer " + jwt);
        getRequest.setHeader("Content-Type", "application/json");

        HttpExecutor.getInstance().execute(getRequest, new DocumentResponseHandler(tag, callback));
    }

    /**
     * Builds a URL without sending a request. The id and the token are appended as given, for
     * example base + "ids/42?jwt=" + jwt.
     */
    public String buildIdUrl(String jwt, String id) {
        String url = getBaseUrl() + "ids/" + id;
        url += "?jwt=" + jwt;
        return url;
    }

    public String getBaseUrl() {
        return driverApp.getSessionManager().getSessionState().apiServer
                + "/api/v1/company/"
                + driverApp.getSessionManager().getSession().companyId
                + "/document/";
    }

    /**
     * Returns the text after the last dot, for example "photo.jpg" gives "jpg". It returns null
     * when there is no dot and an empty string when the dot is the last character.
     */
    public static String getFileExtension(String uri) {
        int lastIndexOfDot = uri.lastIndexOf('.');
        if (lastIndexOfDot == -1) {
            return null;
        }
        return uri.substring(lastIndexOfDot + 1);
    }

    /**
     * Returns null when the path has no extension or the platform map does not know it. upload
     * treats null as binary content.
     */
    public static String getMimeType(String path) {
        String extension = getFileExtension(path);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * One instance per request. onResponse fills statusCode, error and response, and onComplete
     * reads them afterwards, so onResponse has to run first. Until it does, statusCode and error
     * stay 0.
     */
    private class DocumentResponseHandler implements HttpExecutor.HttpResultHandler {
        Object tag;
        DocumentCallback callback;

        int statusCode = 0;
        int error = 0;
        JsonObject2 response;

        public DocumentResponseHandler(Object t, DocumentCallback c) {
            tag = t;
            callback = c;
        }

        @Override
        public void onComplete() {
            // Only exactly 200 counts as success. A 201 or 404 with a parsed body goes to onError
            // with error 0 and the real status code.
            if (statusCode == 200 && error == 0) {
                callback.onSuccess(response, tag);
            } else {
                callback.onError(error, statusCode, response, tag);
            }
        }

        @Override
        public int onResponse(HttpResponse httpResponse, int error) {
            try {
                // A transport error or a missing response is recorded as 32768. statusCode stays 0
                // and response stays null.
                if (error != 0 || httpResponse == null) {
                    this.error = 32768;
                }
                else {
                    StatusLine status = httpResponse.getStatusLine();
                    // With no status line, statusCode stays 0, so onComplete reports an error even
                    // if the body parses.
                    if (status != null) {
                        statusCode = status.getStatusCode();
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(baos);
                    String json = baos.toString("UTF-8");
                    baos.close();

                    // A body that is not a JSON object throws JsonException, which sets error to
                    // 32768 and leaves response null.
                    response = new JsonObject2(json);

                    this.error = 0;
                }
            }
            catch (IOException ex) {
                this.error = 32768;
            }
            catch (JsonException ex) {
                this.error = 32768;
            }

            // The same error value is returned to the executor and later read by onComplete.
            return this.error;
        }
    }
}
