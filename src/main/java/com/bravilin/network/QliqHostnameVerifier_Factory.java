/*
 * Dagger factory that builds a new QliqHostnameVerifier on every get call, taking the Context from
 * the supplied Provider at that moment; create wraps a provider, and newQliqHostnameVerifier
 * builds one from a Context directly.
 */
package com.bravilin.network;

import dagger.internal.Factory;

import android.content.Context;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class QliqHostnameVerifier_Factory implements Factory<QliqHostnameVerifier> {
  private final Provider<Context> contextProvider;

  public QliqHostnameVerifier_Factory(Provider<Context> contextProvider) {
  
    this.contextProvider = contextProvider;
  }

  @Override
  public QliqHostnameVerifier get() {  
    return provideInstance(contextProvider);
  }

  public static QliqHostnameVerifier provideInstance(Provider<Context> contextProvider) {
    // No caching here: each call asks the provider again and returns a fresh verifier.
    return new QliqHostnameVerifier(contextProvider.get());
  }

  public static QliqHostnameVerifier_Factory create(Provider<Context> contextProvider) {
    return new QliqHostnameVerifier_Factory(contextProvider);
  }

  /** 
   * Proxies {@code new QliqHostnameVerifier(context)}.
   */
  public static QliqHostnameVerifier newQliqHostnameVerifier(Context context) {
    return new QliqHostnameVerifier(context);
  }
}
