/*
 * Builds the network objects: a new interceptor per call, and an OkHttpClient set up with that
 * interceptor, the supplied hostname verifier and 60-second connect and read timeouts.
 */
package com.bravilin.di.modules;

import com.bravilin.network.NetworkActivityInterceptor;
import com.bravilin.network.QliqHostnameVerifier;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class NetModule {

    public static final String TAG = "NetModule";

    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 60 * 1000; // 60 secs
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 60 * 1000; // 60 secs

    NetworkActivityInterceptor provideInterceptor() {
        return new NetworkActivityInterceptor();
    }

    OkHttpClient provideOkHttpClient(NetworkActivityInterceptor interceptor,
                                     QliqHostnameVerifier qliqHostnameVerifier) {
        final OkHttpClient client = new OkHttpClient();
        // Added as an application interceptor, so it sees each call made through this client.
        client.interceptors().add(interceptor);
        // Failed connections are not retried automatically, and a connect failure reaches the
        // caller.
        client.setRetryOnConnectionFailure(false);
        client.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        client.setHostnameVerifier(qliqHostnameVerifier);
        return client;
    }
}
