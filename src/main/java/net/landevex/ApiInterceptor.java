/*
 * Joins the OkHttp request interceptor and authenticator roles in one type.
 */
package net.landevex;

import okhttp3.Authenticator;
import okhttp3.Interceptor;

public interface ApiInterceptor extends Authenticator, Interceptor {
}
