package com.fenvevo.merchant.Network;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.TlsVersion;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class SSLOkHttpClientFactory {

    /**
     * Builds a client limited to TLS 1.2 that wraps the default socket factory in
     * TLSSocketFactory. Its trust manager uses the default algorithm and the system's default
     * trusted certificates.
     */
    public static OkHttpClient get(Context context) throws KeyStoreException, NoSuchAlgorithmException {

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build();

        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        trustManagerFactory.init((KeyStore) null);

        //TODO: remove duplicate client definition
        return new OkHttpClient.Builder()
                .sslSocketFactory(new TLSSocketFactory(new OkHttpClient().sslSocketFactory()),
                                  (X509TrustManager)trustManagerFactory.getTrustManagers()[0])
                .connectionSpecs(Collections.singletonList(spec))
                .addInterceptor(new SSLHandShakeInterceptor())
                .retryOnConnectionFailure(false)
                .build();
    }
}
