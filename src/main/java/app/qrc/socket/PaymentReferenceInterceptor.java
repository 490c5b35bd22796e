/*
 * Sets the X-Payment-Reference header to the fixed reference on every intercepted request,
 * replacing any earlier value of that header, and passes the rebuilt request down the chain.
 */
package app.qrc.socket;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class PaymentReferenceInterceptor implements Interceptor {
    private final String reference;

    public PaymentReferenceInterceptor(String reference) {
        this.reference = reference;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder().header("X-Payment-Reference", reference).build());
    }
}
