/*
 * Logs each HTTP exchange passing through the chain: the request method, URL and body text, then
 * the same line with the status code and response body. Bodies are shown only when reading them
 * leaves the call unaffected; otherwise a short placeholder says why they were skipped. Errors
 * while logging are reported and swallowed, whereas a failure of the call itself is logged and
 * rethrown.
 */
package app.qrc.socket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.logging.Logger2;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class LoggingInterceptor implements Interceptor {
    private final Logger2 logger;

    public LoggingInterceptor(Logger2 logger) {
        this.logger = logger;
    }

    /**
     * A missing Content-Encoding, or identity or gzip compared without regard to case, counts as
     * readable; any other value, such as br, marks the body unsupported.
     */
    private final boolean hasUnsupportedEncoding(Headers headers) {
        String encoding = headers.get("Content-Encoding");
        if (encoding == null) {
            return false;
        }
        return (kotlin.text.StringsKt.equals(encoding, "identity", true) || kotlin.text.StringsKt.equals(encoding, "gzip", true)) ? false : true;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String requestBodyText;
        Response response;
        String responseBodyText;
        Request request = chain.request();
        try {
            RequestBody body = request.body();
            if (body == null) {
                requestBodyText = "Empty";
            } else if (hasUnsupportedEncoding(request.headers())) {
                requestBodyText = "Omitted (Unknown Encoding)";
            } else if (body.isDuplex()) {
                // Duplex and one-shot bodies may be written only once, so copying them here would
                // leave nothing for the real request.
                requestBodyText = "Omitted (Duplex)";
            } else if (body.isOneShot()) {
                requestBodyText = "Omitted (One-Shot)";
            } else {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                // Decoded as UTF-8 whatever charset the Content-Type declares.
                requestBodyText = buffer.readString(StandardCharsets.UTF_8);
            }
            logger.log("App -> Backend " + request.method() + " " + request.url() + " Body: " + requestBodyText, null);
        } catch (Exception e) {
            logger.error("App -> Backend " + request.method() + " " + request.url(), e);
        }
        try {
            response = chain.proceed(request);
        } catch (Exception e2) {
            // Network errors are logged with the request line and rethrown so callers see the
            // original exception.
            logger.error("App <- Backend " + request.method() + " " + request.url(), e2);
            throw e2;
        }
        try {
            try {
                ResponseBody responseBody = response.body();
                Headers headers = response.headers();
                if (responseBody == null) {
                    responseBodyText = "Empty";
                } else if (!okhttp3.internal.http.HttpHeaders.promisesBody(response)) {
                    // Uses OkHttp's rule for bodyless responses, such as HEAD replies and 204 or
                    // 304 statuses.
                    responseBodyText = "Omitted (Promise)";
                } else if (!hasUnsupportedEncoding(response.headers())) {
                    long contentLength = responseBody.contentLength();
                    BufferedSource source = responseBody.source();
                    // Buffers the whole body from the source without consuming it, so the caller
                    // reading the response later still gets every byte.
                    source.request(Long.MAX_VALUE);
                    Buffer responseBuffer = source.getBuffer();
                    // Gzip bodies are not decompressed; only the buffered size is logged, e.g.
                    // Gzip (Length 512 bytes).
                    if (kotlin.text.StringsKt.equals("gzip", headers.get("Content-Encoding"), true)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Gzip (Length ");
                        sb.append(responseBuffer.size());
                        sb.append(" bytes)");
                        responseBodyText = sb.toString();
                    } else {
                        // Reading a clone leaves the buffer intact; a declared length of zero
                        // gives the placeholder, while -1, meaning unknown, still prints the text.
                        responseBodyText = contentLength != 0 ? responseBuffer.clone().readString(StandardCharsets.UTF_8) : "Omitted (Unknown)";
                    }
                } else {
                    responseBodyText = "Omitted (Unknown Encoding)";
                }
                logger.log("App <- Backend " + request.method() + " " + request.url() + " " + response.code() + " Body: " + responseBodyText, null);
            } catch (Exception e3) {
                logger.error("App <- Backend " + request.method() + " " + request.url() + " " + response.code(), e3);
            }
        } catch (Throwable th) {
            // Logging the response must never fail the call itself
        }
        return response;
    }
}
