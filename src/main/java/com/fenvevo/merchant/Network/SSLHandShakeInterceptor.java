/*
 * Passes each request down the OkHttp chain unchanged and returns the response as is. Once the
 * response arrives, it reads the TLS version and cipher suite from the handshake.
 */
package com.fenvevo.merchant.Network;

import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.Interceptor;

public class SSLHandShakeInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        printTlsAndCipherSuiteInfo(response);
        return response;
    }

    private void printTlsAndCipherSuiteInfo(Response response) {

        if (response == null)
            return;

        Handshake handshake = response.handshake();

        // A response has no handshake when the connection did not use TLS.
        if (handshake == null)
            return;

        CipherSuite cipherSuite = handshake.cipherSuite();
        Objects.toString(handshake.tlsVersion());
        Objects.toString(cipherSuite);
    }
}
