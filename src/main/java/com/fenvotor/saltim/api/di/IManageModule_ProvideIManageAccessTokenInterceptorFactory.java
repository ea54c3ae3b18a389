/*
 * Supplies the AuthHeaderInterceptor that an IManageModule instance builds from a
 * PreferenceService. get() resolves the service and passes it, with the stored module, to the
 * static provideIManageAccessTokenInterceptor. By type, the interceptor is the input
 * IManageModule_GetClientFactory takes, and the module set in the constructor serves every call.
 */
package com.fenvotor.saltim.api.di;

import dagger.internal.Preconditions;

import app.network2.AuthHeaderInterceptor;

import javax.inject.Provider;

import app.device.PreferenceService;

public final class IManageModule_ProvideIManageAccessTokenInterceptorFactory implements Provider<AuthHeaderInterceptor> {
  private final IManageModule module;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public IManageModule_ProvideIManageAccessTokenInterceptorFactory(IManageModule module,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public AuthHeaderInterceptor get() {
    return provideIManageAccessTokenInterceptor(module, preferenceServiceProvider.get());
  }

  /**
   * Static alternative to the constructor. It only stores the module and provider, so
   * PreferenceService is first requested when get() is called.
   */
  public static IManageModule_ProvideIManageAccessTokenInterceptorFactory create(
      IManageModule module, Provider<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_ProvideIManageAccessTokenInterceptorFactory(module, preferenceServiceProvider);
  }

  /**
   * Calls provideIManageAccessTokenInterceptor on the given module instance. The result is passed
   * to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static AuthHeaderInterceptor provideIManageAccessTokenInterceptor(IManageModule instance,
      PreferenceService preferenceService) {
    AuthHeaderInterceptor interceptor = instance.provideIManageAccessTokenInterceptor(preferenceService);
    Preconditions.checkNotNullFromProvides(interceptor);
    return interceptor;
  }
}
