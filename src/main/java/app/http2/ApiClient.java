/*
 * Declares an HTTP client that exposes cookies per URL and a base URL, and sends form bodies,
 * parameter maps and file uploads. Each send reports its outcome through UploadCallback, either as
 * an IOException or as an UploadResult carrying the body, code and message.
 */
package app.http2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public interface ApiClient {
    List<Cookie> getCookies(String url);

    String getBaseUrl();

    void sendForm(String url, String body, UploadCallback callback);

    void sendRequest(String url, Map<String, String> params, UploadCallback callback);

    void upload(String url, String name, File file, String fileName, String contentType, UploadCallback callback);

    public interface UploadCallback {
        void onFailure(IOException exception);

        void onSuccess(UploadResult result);
    }

    public interface UploadResult {
        String getBody();

        int getCode();

        String getMessage();

        void invalidate();

        boolean isSuccessful();
    }
}
