package com.bravilin.network;

import a.a.b_2;

import android.content.Context;

import javax.a.a_2;

@SuppressWarnings("unchecked")
public final class QliqHostnameVerifier_Factory implements b_2<QliqHostnameVerifier> {
  private final a_2<Context> contextProvider;

  public QliqHostnameVerifier_Factory(a_2<Context> contextProvider) {
  
    this.contextProvider = contextProvider;
  }

  @Override
  public QliqHostnameVerifier get() {  
    return provideInstance(contextProvider);
  }

  public static QliqHostnameVerifier provideInstance(a_2<Context> contextProvider) {
    return new QliqHostnameVerifier(contextProvider.get());
  }

  public static QliqHostnameVerifier_Factory create(a_2<Context> contextProvider) {
    return new QliqHostnameVerifier_Factory(contextProvider);
  }

  /** 
   * Proxies {@code new QliqHostnameVerifier(context)}.
   */
  public static QliqHostnameVerifier newQliqHostnameVerifier(Context context) {
    return new QliqHostnameVerifier(context);
  }
}
