package com.bravilin.di.modules;

import a.a.b_2;
import a.a.d_2;

import com.bravilin.network.NetworkActivityInterceptor;
import com.bravilin.network.QliqHostnameVerifier;
import com.squareup.okhttp.OkHttpClient;

import javax.a.a_2;

/**
 * Factory around NetModule.provideOkHttpClient. It holds providers rather than instances for the
 * interceptor and the hostname verifier.
 */
public final class NetModule_ProvideOkHttpClientFactory implements b_2<OkHttpClient> {

  private final NetModule module;

  private final a_2<NetworkActivityInterceptor> interceptorProvider;

  private final a_2<QliqHostnameVerifier> qliqHostnameVerifierProvider;

  public NetModule_ProvideOkHttpClientFactory(
      NetModule module,
      a_2<NetworkActivityInterceptor> interceptorProvider,
      a_2<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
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
      a_2<NetworkActivityInterceptor> interceptorProvider,
      a_2<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
    // Both providers are asked on every call before the module builds the client. Each result uses
    // the instances those providers return at that moment.
    return proxyProvideOkHttpClient(
        module, interceptorProvider.get(), qliqHostnameVerifierProvider.get());
  }

  /**
   * Same as the constructor; DaggerAppComponent uses this form.
   */
  public static NetModule_ProvideOkHttpClientFactory create(
      NetModule module,
      a_2<NetworkActivityInterceptor> interceptorProvider,
      a_2<QliqHostnameVerifier> qliqHostnameVerifierProvider) {
    return new NetModule_ProvideOkHttpClientFactory(
        module, interceptorProvider, qliqHostnameVerifierProvider);
  }

  /**
   * Takes ready instances, so callers that already hold them need no providers.
   */
  public static OkHttpClient proxyProvideOkHttpClient(
      NetModule instance,
      NetworkActivityInterceptor interceptor,
      QliqHostnameVerifier qliqHostnameVerifier) {
    return d_2.a(
        instance.provideOkHttpClient(interceptor, qliqHostnameVerifier),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
