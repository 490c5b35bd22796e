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
     * A missing Content-Encoding header, or one matching identity or gzip, counts as loggable.
     */
    private final boolean hasUnsupportedEncoding(Headers headers) {
        String str = headers.get("Content-Encoding");
        if (str == null) {
            return false;
        }
        return (kotlin.text.StringsKt.equals(str, "identity", true) || kotlin.text.StringsKt.equals(str, "gzip", true)) ? false : true;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        String str;
        Response proceed;
        String str2;
        Request request = chain.request();
        // Failures while logging the request are logged and swallowed, so they never stop the
        // call.
        try {
            RequestBody body = request.body();
            if (body == null) {
                str = "Empty";
            } else if (hasUnsupportedEncoding(request.headers())) {
                str = "Omitted (Unknown Encoding)";
            } else if (body.isDuplex()) {
                str = "Omitted (Duplex)";
            } else if (body.isOneShot()) {
                str = "Omitted (One-Shot)";
            } else {
                Buffer buffer = new Buffer();
                // Copies the whole body into memory to log it as UTF-8 text.
                body.writeTo(buffer);
                str = buffer.readString(StandardCharsets.UTF_8);
            }
            logger.log("App -> Backend " + request.method() + " " + request.url() + " Body: " + str, null);
        } catch (Exception e) {
            logger.error("App -> Backend " + request.method() + " " + request.url(), e);
        }
        // Transport failures are logged, then rethrown unchanged so the caller still sees them.
        try {
            proceed = chain.proceed(request);
        } catch (Exception e2) {
            logger.error("App <- Backend " + request.method() + " " + request.url(), e2);
            throw e2;
        }
        try {
            try {
                ResponseBody body2 = proceed.body();
                Headers headers = proceed.headers();
                if (body2 == null) {
                    str2 = "Empty";
                } else if (!okhttp3.internal.http.HttpHeaders.promisesBody(proceed)) {
                    str2 = "Omitted (Promise)";
                } else if (!hasUnsupportedEncoding(proceed.headers())) {
                    long contentLength = body2.contentLength();
                    BufferedSource source = body2.source();
                    // Buffers the whole response body. The clone read below leaves those bytes in
                    // place for the real consumer.
                    source.request(Long.MAX_VALUE);
                    Buffer buffer2 = source.getBuffer();
                    // Gzip bodies are logged by size only, not decoded.
                    if (kotlin.text.StringsKt.equals("gzip", headers.get("Content-Encoding"), true)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Gzip (Length ");
                        sb.append(buffer2.size());
                        sb.append(" bytes)");
                        str2 = sb.toString();
                    } else {
                        // A declared length of 0 is logged as unknown. An undeclared length (-1)
                        // is still read and logged.
                        str2 = contentLength != 0 ? buffer2.clone().readString(StandardCharsets.UTF_8) : "Omitted (Unknown)";
                    }
                } else {
                    str2 = "Omitted (Unknown Encoding)";
                }
                logger.log("App <- Backend " + request.method() + " " + request.url() + " " + proceed.code() + " Body: " + str2, null);
            } catch (Exception e3) {
                logger.error("App <- Backend " + request.method() + " " + request.url() + " " + proceed.code(), e3);
            }
        } catch (Throwable th) {
            // Logging the response must never fail the call itself
        }
        // The response is returned whether or not logging succeeded.
        return proceed;
    }
}
