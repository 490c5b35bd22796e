package net.landevex;

import java.util.List;

import base.Pair2;

import http.Interceptor;
import http.Request;
import http.Response;

/**
 * Adds the configured header pairs to every request before passing it on.
 */
public final class HeadersInterceptor implements Interceptor {

    private final List<Pair2<String, String>> headers;

    public HeadersInterceptor(List<Pair2<String, String>> headers) {

        this.headers = headers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {

        Request.Builder builder = chain.request().newBuilder();
        // Pairs are applied in list order; an empty list adds nothing.
        for (Pair2<String, String> pair : headers) {

            builder.header(pair.getFirst(), pair.getSecond());
        }
        return chain.proceed(builder.build());
    }
}
