package net.landevex;

import http.Authenticator;
import http.Interceptor;

/**
 * Joins Authenticator and Interceptor so one object can be registered in both roles.
 */
public interface ApiInterceptor extends Authenticator, Interceptor {
}
