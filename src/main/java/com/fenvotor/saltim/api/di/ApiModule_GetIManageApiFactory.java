package com.fenvotor.saltim.api.di;

import api.IManageApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for an IManageApi, without caching.
 */
public final class ApiModule_GetIManageApiFactory implements a_2<IManageApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetIManageApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public IManageApi get() {
    return getIManageApi(retrofitProvider.get());
  }

  public static ApiModule_GetIManageApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetIManageApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static IManageApi getIManageApi(e0_2 retrofit) {
    IManageApi iManageApi = ApiModule.INSTANCE.getIManageApi(retrofit);
    o_2.d(iManageApi);
    return iManageApi;
  }
}
