/*
 * Injects the OkHttpClient field of QliqApplication for Dagger. injectMembers takes a value from
 * the provider on each call, while injectMOkHttpClient assigns a given client directly. Both write
 * the package-private field, so this class must stay in the same package.
 */
package com.bravilin;

import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * A {@link MembersInjector} which can inject fields into Application via Dagger 2.
 *
 */

public final class QliqApplication_MembersInjector implements MembersInjector<QliqApplication> {



   private final Provider<OkHttpClient> mOkHttpClientProvider;

  public QliqApplication_MembersInjector(Provider<OkHttpClient> mOkHttpClientProvider ) {
    this.mOkHttpClientProvider = mOkHttpClientProvider ;

  }

  public static MembersInjector<QliqApplication> create(
          Provider<OkHttpClient> mOkHttpClientProvider) {
    return new QliqApplication_MembersInjector(mOkHttpClientProvider);
  }

  @Override
  public void injectMembers(QliqApplication instance) {

    instance.mOkHttpClient = mOkHttpClientProvider.get();
  }
  public static void injectMOkHttpClient(QliqApplication instance, OkHttpClient okHttpClient) {
    instance.mOkHttpClient = okHttpClient;
  }

}
