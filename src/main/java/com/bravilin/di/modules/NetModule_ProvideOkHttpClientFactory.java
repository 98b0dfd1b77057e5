/*
 * Builds an OkHttpClient through NetModule.provideOkHttpClient and resolves the interceptor and
 * hostname verifier from their providers on every get. The path runs from get to provideInstance,
 * which pulls both dependencies, and then to proxyProvideOkHttpClient, which calls the module and
 * rejects a null client. Nothing is cached, so repeated get calls give separate clients unless a
 * caching provider wraps this factory.
 */
package com.bravilin.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.bravilin.network.NetworkActivityInterceptor;
import com.bravilin.network.QliqHostnameVerifier;
import com.squareup.okhttp.OkHttpClient;

import javax.inject.Provider;

public final class NetModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {

  private final NetModule module;

  private final Provider<NetworkActivityInterceptor> interceptorProvider;

  private final Provider<QliqHostnameVerifier> qliqHostnameVerifierProvider;

  public NetModule_ProvideOkHttpClientFactory(
      NetModule module,
      Provider<NetworkActivityInterceptor> interceptorProvider,
      Provider<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
    this.module = module;
    this.interceptorProvider = interceptorProvider;
    this.qliqHostnameVerifierProvider = qliqHostnameVerifierProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, interceptorProvider, qliqHostnameVerifierProvider);
  }

  public static OkHttpClient provideInstance(
      NetModule module,
      Provider<NetworkActivityInterceptor> interceptorProvider,
      Provider<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
    // Both providers are queried on every call, interceptor first and verifier second.
    return proxyProvideOkHttpClient(
        module, interceptorProvider.get(), qliqHostnameVerifierProvider.get());
  }

  public static NetModule_ProvideOkHttpClientFactory create(
      NetModule module,
      Provider<NetworkActivityInterceptor> interceptorProvider,
      Provider<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
    return new NetModule_ProvideOkHttpClientFactory(
        module, interceptorProvider, qliqHostnameVerifierProvider);
  }

  public static OkHttpClient proxyProvideOkHttpClient(
      NetModule instance,
      NetworkActivityInterceptor interceptor,
      QliqHostnameVerifier qliqHostnameVerifier) {
    // A null client from the module throws NullPointerException with this message instead of being
    // returned.
    return Preconditions.checkNotNull(
        instance.provideOkHttpClient(interceptor, qliqHostnameVerifier),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
