package net.landevex;

import com.zalsavel.android.auth.model.ServiceUrls;

import auth.ServiceUrlsSource;

import base.ResultValue;

import http.HttpUrl;
import http.Interceptor;
import http.Request;
import http.Response;

/**
 *  Intercepts request URLs and replaces with URLs from the service mapping
 */
public final class ServiceUrlInterceptor implements Interceptor {

    private final ServiceUrlsSource serviceUrls;

    public ServiceUrlInterceptor(ServiceUrlsSource serviceUrls) {

        this.serviceUrls = serviceUrls;
    }

    /**
     * Returns null instead of throwing when the string is not a valid URL.
     */
    private final HttpUrl parseUrl(String $this$toHttpUrlOrNull) {

        HttpUrl fromString = null;
        try {

            fromString = HttpUrl.Companion.parse($this$toHttpUrlOrNull);
        } catch (IllegalArgumentException e) {
        }

        return fromString;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {

        Request original = chain.request();

        // The mapping is looked up by the original host alone.
        Object service = this.serviceUrls.getServiceUrls(original.url().host());

        if (ResultValue.isSuccess(service)) {

            ResultValue.ResultValueCompanion companion = ResultValue.Companion;
            service = parseUrl(((ServiceUrls) service).getCurrent().k());
        }

        // A failed lookup stays a failure and yields no replacement URL
        Object parsed = ResultValue.wrap(service);
        HttpUrl newUrl = (HttpUrl) (ResultValue.isFailure(parsed) ? null : parsed);

        // An unparseable mapped URL also ends up here, and the request goes out unchanged.
        if (newUrl == null) {

            return chain.proceed(original);
        }

        // Only the scheme, host, port and credentials are swapped. The original path, query and
        // fragment are kept, so only the server changes, not the endpoint.
        return chain.proceed(
                original
                    .newBuilder()
                    .url(original
                            .url()
                            .newBuilder()
                            .scheme(newUrl.scheme())
                            .host(newUrl.host())
                            .port(newUrl.port())
                            .username(newUrl.username())
                            .password(newUrl.password())
                            .build())
                    .build());
    }
}
