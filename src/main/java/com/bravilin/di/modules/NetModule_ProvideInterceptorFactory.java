package com.bravilin.di.modules;

import a.a.b_2;
import a.a.d_2;

import com.bravilin.network.NetworkActivityInterceptor;

/**
 * Factory around NetModule.provideInterceptor. Each get() calls the module again, producing a new
 * interceptor.
 */
public final class NetModule_ProvideInterceptorFactory implements b_2<NetworkActivityInterceptor> {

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

  /**
   * Single place where the module method is called, shared by get() and provideInstance.
   */
  public static NetworkActivityInterceptor proxyProvideInterceptor(NetModule instance) {
    return d_2.a(
        instance.provideInterceptor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
