/*
 * OkHttp interceptor that adds a fixed list of name and value header pairs to every outgoing
 * request.
 */
package net.landevex;

import java.util.List;

import kotlin.Pair;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeadersInterceptor implements Interceptor {

    private final List<Pair<String, String>> headers;

    public HeadersInterceptor(List<Pair<String, String>> headers) {

        this.headers = headers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {

        Request.Builder builder = chain.request().newBuilder();
        for (Pair<String, String> pair : headers) {

            // header() replaces any earlier value with the same name, so when names repeat in the
            // list, the last pair wins.
            builder.header(pair.getFirst(), pair.getSecond());
        }
        return chain.proceed(builder.build());
    }
}
