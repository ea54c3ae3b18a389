package com.fenvotor.saltim.api.di;

import e1.o_2;

import app.network2.AuthHeaderInterceptor;

import jf.a_2;

import service.PreferenceService;

/**
 * Uses the IManageModule instance passed in. Each get() reads the preference provider again before
 * asking the module for an interceptor.
 */
public final class IManageModule_ProvideIManageAccessTokenInterceptorFactory implements a_2<AuthHeaderInterceptor> {
  private final IManageModule module;

  private final a_2<PreferenceService> preferenceServiceProvider;

  public IManageModule_ProvideIManageAccessTokenInterceptorFactory(IManageModule module,
      a_2<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public AuthHeaderInterceptor get() {
    return provideIManageAccessTokenInterceptor(module, preferenceServiceProvider.get());
  }

  public static IManageModule_ProvideIManageAccessTokenInterceptorFactory create(
      IManageModule module, a_2<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_ProvideIManageAccessTokenInterceptorFactory(module, preferenceServiceProvider);
  }

  /**
   * Calls provideIManageAccessTokenInterceptor on the given module instance. The result is passed
   * to o_2.d before it is returned.
   */
  public static AuthHeaderInterceptor provideIManageAccessTokenInterceptor(IManageModule instance,
      PreferenceService preferenceService) {
    AuthHeaderInterceptor interceptor = instance.provideIManageAccessTokenInterceptor(preferenceService);
    o_2.d(interceptor);
    return interceptor;
  }
}
