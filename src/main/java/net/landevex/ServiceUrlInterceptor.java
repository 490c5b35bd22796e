/*
 * Redirects each outgoing request to the base URL that a service-URL lookup returns for the
 * request's host. The host is looked up, the current base URL is parsed, and then the scheme,
 * host, port and credentials of the original URL are replaced, while its path, query and fragment
 * stay the same. A failed lookup or an unparsable base URL sends the request unchanged.
 */
package net.landevex;

import com.zalsavel.android.auth.model.ServiceUrls;

import auth.ServiceUrlsSource;

import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.Success;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 *  Intercepts request URLs and replaces with URLs from the service mapping
 */
public final class ServiceUrlInterceptor implements Interceptor {

    private final ServiceUrlsSource serviceUrls;

    public ServiceUrlInterceptor(ServiceUrlsSource serviceUrls) {

        this.serviceUrls = serviceUrls;
    }

    /**
     * Returns null both when HttpUrl.parse gives null for malformed input and when it throws
     * IllegalArgumentException, so the caller only has to check one value.
     */
    private final HttpUrl parseUrl(String $this$toHttpUrlOrNull) {

        HttpUrl fromString = null;
        try {

            fromString = HttpUrl.parse($this$toHttpUrlOrNull);
        } catch (IllegalArgumentException e) {
        }

        return fromString;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request original = chain.request();

        Result<ServiceUrls, Throwable> service = this.serviceUrls.getServiceUrls(original.url().host());

        // A failed lookup yields no replacement URL
        HttpUrl newUrl = service instanceof Success
                ? parseUrl(((Success<ServiceUrls>) service).getValue().getCurrent().getBaseUrl())
                : null;

        // Reached for a failed lookup and for an unparsable base URL alike.
        if (newUrl == null) {

            return chain.proceed(original);
        }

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
