/*
 * Supplies the Application that AppModule provides. get() and the static helper both call the
 * module on every request, and Preconditions.checkNotNull turns a null result into a
 * NullPointerException with the message shown.
 */
package com.bravilin.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory around AppModule.provideApplication.
 */
public final class AppModule_ProvideApplicationFactory implements Factory<Application> {

  private final AppModule module;

  public AppModule_ProvideApplicationFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return proxyProvideApplication(module);
  }

  public static AppModule_ProvideApplicationFactory create(AppModule module) {
    return new AppModule_ProvideApplicationFactory(module);
  }

  /**
   * Lets a caller get the value straight from a module instance without building a factory.
   */
  public static Application proxyProvideApplication(AppModule instance) {
    return Preconditions.checkNotNull(
        instance.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
