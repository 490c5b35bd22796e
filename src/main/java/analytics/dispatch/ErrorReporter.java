/*
 * Passes the outcome of a string-bodied HTTP call to an upload callback. A response is wrapped in
 * a ResponseAdapter, an IOException goes to onFailure, and any other throwable goes back to the
 * caller.
 */
package analytics.dispatch;

import java.io.IOException;

import app.http2.ApiClient;
import app.http2.ResponseAdapter;
import http.Response;

public final class ErrorReporter {
    private final ApiClient.UploadCallback callback;

    public final void reportError(Throwable error) {
        if (!(error instanceof IOException)) {
            // Non-I/O errors escape unchecked without a throws clause, and the callback is not
            // told about them.
            throw ErrorReporter.<RuntimeException>sneakyThrow(error);
        }
        this.callback.onFailure((IOException) error);
    }

    public final void reportResult(Response<String> response) {
        this.callback.onSuccess(new ResponseAdapter(null, response));
    }


    public ErrorReporter(ApiClient.UploadCallback callback) {
        super();
        this.callback = callback;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
