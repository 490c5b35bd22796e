/*
 * Has the same file-and-callback function shape as FileUploader but answers without any network
 * call, handing the callback a fixed successful result. Code that accepts that function type can
 * take either class.
 */
package app.diagnostics;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import app.http2.ApiClient;

public final class ResponseHandler implements Function2<File, ApiClient.UploadCallback, Unit> {
    public void respond(File file, ApiClient.UploadCallback callback) {
        // The callback runs synchronously on the caller's thread, before respond() returns.
        callback.onSuccess(new SuccessResponse());
    }

    @Override
    public Unit invoke(File file, ApiClient.UploadCallback callback) {
        respond(file, callback);
        return Unit.INSTANCE;
    }

    /**
     * The result is fixed at code 200 and successful, with a null body and message, so callers
     * that read those fields must handle null.
     */
    public static final class SuccessResponse implements ApiClient.UploadResult {
        private final int code = 200;
        private final boolean successful = true;

        @Override
        public int getCode() {
            return this.code;
        }

        @Override
        public boolean isSuccessful() {
            return this.successful;
        }

        @Override
        public void invalidate() {
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public String getMessage() {
            return null;
        }
    }
}
