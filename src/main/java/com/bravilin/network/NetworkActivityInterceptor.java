/*
 * Wraps each OkHttp call so a shared activity indicator is told when a request starts and when it
 * ends, whether the call returns or throws.
 */
package com.bravilin.network;

import com.bravilin.utils.NetworkActiviyIndicator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Interceptor to track user network activity.
 */
public class NetworkActivityInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            NetworkActiviyIndicator.getInstance().registerWebRequestStarted(request);
            return chain.proceed(request);
        } finally {
            // Runs even when proceed throws, so each started registration is paired with a finish.
            NetworkActiviyIndicator.getInstance().registerWebRequestFinished(request);
        }
    }
}
