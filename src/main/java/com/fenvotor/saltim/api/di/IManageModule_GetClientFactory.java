package com.fenvotor.saltim.api.di;

import e1.o_2;

import app.network2.AuthHeaderInterceptor;

import jf.a_2;

import xg.w_2;

/**
 * Uses the IManageModule instance passed in, not a shared singleton. Each get() reads the
 * interceptor provider again.
 */
public final class IManageModule_GetClientFactory implements a_2<w_2> {
  private final IManageModule module;

  private final a_2<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider;

  public IManageModule_GetClientFactory(IManageModule module,
      a_2<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider) {
    this.module = module;
    this.iManageAccessTokenInterceptorProvider = iManageAccessTokenInterceptorProvider;
  }

  @Override
  public w_2 get() {
    return getClient(module, iManageAccessTokenInterceptorProvider.get());
  }

  public static IManageModule_GetClientFactory create(IManageModule module,
      a_2<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider) {
    return new IManageModule_GetClientFactory(module, iManageAccessTokenInterceptorProvider);
  }

  /**
   * Calls getClient on the given module instance. The result is passed to o_2.d before it is
   * returned.
   */
  public static w_2 getClient(IManageModule instance,
      AuthHeaderInterceptor iManageAccessTokenInterceptor) {
    w_2 client = instance.getClient(iManageAccessTokenInterceptor);
    o_2.d(client);
    return client;
  }
}
