package com.fenvotor.saltim.api.di;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

import service.PreferenceService;

import xg.w_2;

/**
 * Uses the IManageModule instance passed in. Each get() reads both the client provider and the
 * preference provider again, then builds the result from them.
 */
public final class IManageModule_GetRetrofitClientFactory implements a_2<e0_2> {
  private final IManageModule module;

  private final a_2<w_2> clientProvider;

  private final a_2<PreferenceService> preferenceServiceProvider;

  public IManageModule_GetRetrofitClientFactory(IManageModule module,
      a_2<w_2> clientProvider, a_2<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public e0_2 get() {
    return getRetrofitClient(module, clientProvider.get(), preferenceServiceProvider.get());
  }

  public static IManageModule_GetRetrofitClientFactory create(IManageModule module,
      a_2<w_2> clientProvider, a_2<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_GetRetrofitClientFactory(module, clientProvider, preferenceServiceProvider);
  }

  /**
   * Calls getRetrofitClient on the given module instance. The result is passed to o_2.d before it
   * is returned.
   */
  public static e0_2 getRetrofitClient(IManageModule instance, w_2 client,
      PreferenceService preferenceService) {
    e0_2 retrofitClient = instance.getRetrofitClient(client, preferenceService);
    o_2.d(retrofitClient);
    return retrofitClient;
  }
}
