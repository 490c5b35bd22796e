/*
 * Sets the x-idempotency-id header to the key given at construction on every request passing
 * through, so all requests through one instance carry the same key.
 */
package app.qrc.socket;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class IdempotencyInterceptor implements Interceptor {
    private final UUID idempotencyKey;

    public IdempotencyInterceptor(UUID idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().header("x-idempotency-id", idempotencyKey.toString()).build());
    }
}
