/*
 * Logs the outcome of an upload request. Transport failures are logged at error level with their
 * cause. Completed responses are logged at info level, showing the body when the result is
 * successful and only the HTTP code otherwise.
 */
package app.reader.update;

import app.http2.ApiClient;
import app.logging.Logger2;

import java.io.IOException;

public final class BackendCallback implements ApiClient.UploadCallback {
    private final Logger2 logger;

    public BackendCallback(Logger2 logger) {
        this.logger = logger;
    }

    @Override // app.http2.ApiClient.UploadCallback
    public void onFailure(IOException cause) {
        this.logger.error("Request failed", cause);
    }

    @Override // app.http2.ApiClient.UploadCallback
    public void onSuccess(ApiClient.UploadResult result) {
        Logger2 target;
        String message;
        if (result.isSuccessful()) {
            target = this.logger;
            message = "App <- Backend " + result.getBody();
        } else {
            target = this.logger;
            message = "App <- Backend http code: " + result.getCode();
        }
        // Both branches pass no throwable.
        target.info(message, null);
    }
}
