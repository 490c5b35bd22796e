package authtoken;

import com.zalsavel.android.auth.model.ServiceUrls;
import com.zalsavel.android.core.data.result.Result;
import com.zalsavel.android.core.data.result.Success;

import app.http2.ApiConfig;
import app.http2.AuthToken;

import auth.ServiceUrlsSource;

/**
 * Signs a service's relative URLs with the base URL the account's service URLs give for the
 * service (ApiConfig.key). A cached token keeps that base URL until invalidate; an uncached one
 * looks it up on every call.
 */
public final class AuthTokenImpl implements AuthToken {
    private final ApiConfig apiConfig;
    private final ServiceUrlsSource environment;
    private final boolean cached;
    private String baseUrl;

    public AuthTokenImpl(ApiConfig apiConfig, ServiceUrlsSource environment, boolean cached) {
        this.apiConfig = apiConfig;
        this.environment = environment;
        this.cached = cached;
    }

    @Override
    public synchronized void invalidate() {
        baseUrl = null;
    }

    @Override
    public synchronized String signUrl(String url) {
        String base = baseUrl;
        if (base == null) {
            Result<ServiceUrls, Throwable> urls = environment.getServiceUrls(apiConfig.getKey());
            if (!(urls instanceof Success)) throw new IllegalStateException("No URL for service " + apiConfig.getKey());
            base = ((Success<ServiceUrls>) urls).getValue().getCurrent().getBaseUrl();
            if (cached) baseUrl = base;
        }
        return base.endsWith("/") ? base + url : base + "/" + url;
    }
}
