/*
 * Computes a trace ID once from the constructor's UUID and sets it as the x-trace-id header on
 * every intercepted request, so all requests through one instance share it.
 */
package app.qrc.socket;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class TraceIdInterceptor implements Interceptor {
    private final String traceId;

    public TraceIdInterceptor(UUID uuid) {
        traceId = TraceIds.toTraceId(uuid);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().header("x-trace-id", traceId).build());
    }
}
