/*
 * Attaches one fixed PaymentAction, given at construction, to every request that passes through.
 */
package net.landevex;

import app.http2.PaymentAction;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class TagInterceptor implements Interceptor {

    private final PaymentAction tagValue;

    public TagInterceptor(PaymentAction tagValue) {

        this.tagValue = tagValue;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {

        Request request = chain.request();
        // The tag is keyed by PaymentAction.class, so later code can read it with
        // request.tag(PaymentAction.class); any earlier tag of that type is replaced.
        return chain.proceed(request.newBuilder().tag(PaymentAction.class, tagValue).build());
    }
}
