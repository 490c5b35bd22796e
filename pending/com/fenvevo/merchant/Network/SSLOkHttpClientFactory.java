package com.fenvevo.merchant.Network;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import http.UserProfile;
import http.ConnectionSpec;
import http.HttpClient;

public class SSLOkHttpClientFactory {

    /**
     * Builds a client limited to TLS 1.2 that wraps the default socket factory in
     * TLSSocketFactory. Its trust manager uses the default algorithm and a keystore of the default
     * type.
     */
    public static HttpClient get(Context context) throws KeyStoreException, NoSuchAlgorithmException {

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.DEFAULT_TLS)
                .tlsVersions(UserProfile.TLS_1_2)
                .build();

        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        trustManagerFactory.init(KeyStore.getInstance(KeyStore.getDefaultType()));

        //TODO: remove duplicate client definition
        return new HttpClient.Builder()
                .sslSocketFactory(new TLSSocketFactory(new HttpClient().sslSocketFactory()),
                                  (X509TrustManager)trustManagerFactory.getTrustManagers()[0])
                .connectionSpecs(Collections.singletonList(spec))
                .addInterceptor(new SSLHandShakeInterceptor())
                .retryOnConnectionFailure(false)
                .build();
    }
}
