/*
 * Dagger component that turns AppModule and NetModule factories into providers and injects an
 * OkHttpClient into the application object. Builder.build requires an AppModule and defaults
 * NetModule, and initialize creates every provider once. DoubleCheck wrapping makes the
 * interceptor, client and Application providers each yield one shared instance. The client
 * provider draws on the interceptor and on a hostname verifier built from the application Context.
 */
package com.bravilin.di.components;

import dagger.internal.Preconditions;

import android.app.Application;
import android.content.Context;

import com.bravilin.QliqApplication;
import com.bravilin.QliqApplication_MembersInjector;
import com.bravilin.di.modules.AppModule;
import com.bravilin.di.modules.AppModule_ProvideApplicationFactory;
import com.bravilin.di.modules.AppModule_ProvideContextFactory;
import com.bravilin.di.modules.NetModule;
import com.bravilin.di.modules.NetModule_ProvideInterceptorFactory;
import com.bravilin.di.modules.NetModule_ProvideOkHttpClientFactory;
import com.bravilin.network.NetworkActivityInterceptor;
import com.bravilin.network.QliqHostnameVerifier_Factory;
import com.squareup.okhttp.OkHttpClient;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<NetworkActivityInterceptor> provideInterceptorProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Application> provideApplicationProvider;

  private QliqHostnameVerifier_Factory qliqHostnameVerifierProvider;

  private AppModule_ProvideContextFactory provideContextProvider;

  private AppModule appModule;

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: the context and interceptor providers must exist before the verifier and client
   * providers that take them as arguments.
   */
  private void initialize(final Builder builder) {
    this.provideInterceptorProvider =
        dagger.internal.DoubleCheck.provider(NetModule_ProvideInterceptorFactory.create(builder.netModule));

    this.provideContextProvider = AppModule_ProvideContextFactory.create(builder.appModule);

    // Not DoubleCheck-wrapped, so each get makes a new verifier; the cached client provider asks
    // for one only on its first get.
    this.qliqHostnameVerifierProvider =
        QliqHostnameVerifier_Factory.create(provideContextProvider);

    this.provideOkHttpClientProvider = dagger.internal.DoubleCheck.provider(
        NetModule_ProvideOkHttpClientFactory.create(
            builder.netModule, provideInterceptorProvider, qliqHostnameVerifierProvider));

    this.provideApplicationProvider = dagger.internal.DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(builder.appModule));

    this.appModule = builder.appModule;

  }

  @Override
  public void inject(QliqApplication application) {
    injectQliqApplication(application);
  }

  @Override
  public Application getApplication() {
    return provideApplicationProvider.get();
  }

  @Override
  public Context getContext() {
    // Calls the module directly instead of provideContextProvider; either way the module returns
    // the Application it holds.
    return AppModule_ProvideContextFactory.proxyProvideContext(appModule);
  }

  private QliqApplication injectQliqApplication(QliqApplication instance) {
    // The first injection builds the shared client; later injections reuse it.
    QliqApplication_MembersInjector.injectMOkHttpClient(instance, provideOkHttpClientProvider.get());
    return instance;
  }

  public static final class Builder {
    private NetModule netModule;

    private AppModule appModule;

    private Builder() {
    }

    public AppComponent build() {
      // NetModule has a no-argument constructor and can be defaulted, but AppModule needs an
      // Application, so builder().build() without appModule throws IllegalStateException.
      if (netModule == null) {
        this.netModule = new NetModule();
      }
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }
  }
}
