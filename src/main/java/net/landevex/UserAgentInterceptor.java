/*
 * Stamps every request with the app's user agent and application id taken from AppInfo.
 */
package net.landevex;

import app.sdk.info.AppInfo;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class UserAgentInterceptor implements Interceptor {

    private final AppInfo credentials;

    public UserAgentInterceptor(AppInfo credentials) {

        this.credentials = credentials;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {

        // header() overwrites any User-Agent already set, and the application id always goes out
        // as X-SDK-APPLICATIONID.
        return chain.proceed(
                chain.request()
                .newBuilder()
                .header("User-Agent", this.credentials.userAgent())
                .header("X-SDK-APPLICATIONID", this.credentials.getAppId())
                .build());
    }
}
