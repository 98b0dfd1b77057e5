/*
 * Adapts NetModule.provideInterceptor to Dagger's Factory interface. get, provideInstance and
 * proxyProvideInterceptor all forward to the module, and the last throws NullPointerException on a
 * null result. Nothing is cached here, so each get builds a new interceptor unless the caller
 * wraps this factory, as DaggerAppComponent does with DoubleCheck.
 */
package com.bravilin.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.bravilin.network.NetworkActivityInterceptor;

public final class NetModule_ProvideInterceptorFactory implements Factory<NetworkActivityInterceptor> {

  private final NetModule module;

  public NetModule_ProvideInterceptorFactory(NetModule module) {
    this.module = module;
  }

  @Override
  public NetworkActivityInterceptor get() {
    return provideInstance(module);
  }

  public static NetworkActivityInterceptor provideInstance(NetModule module) {
    return proxyProvideInterceptor(module);
  }

  public static NetModule_ProvideInterceptorFactory create(NetModule module) {
    return new NetModule_ProvideInterceptorFactory(module);
  }

  public static NetworkActivityInterceptor proxyProvideInterceptor(NetModule instance) {
    return Preconditions.checkNotNull(
        instance.provideInterceptor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
