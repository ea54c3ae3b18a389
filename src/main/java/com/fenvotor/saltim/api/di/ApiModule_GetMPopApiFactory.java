package com.fenvotor.saltim.api.di;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

import app.mpop.MPopApi;

/**
 * Each get() reads the provider and asks ApiModule for an MPopApi, without caching.
 */
public final class ApiModule_GetMPopApiFactory implements a_2<MPopApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetMPopApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MPopApi get() {
    return getMPopApi(retrofitProvider.get());
  }

  public static ApiModule_GetMPopApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetMPopApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static MPopApi getMPopApi(e0_2 retrofit) {
    MPopApi mPopApi = ApiModule.INSTANCE.getMPopApi(retrofit);
    o_2.d(mPopApi);
    return mPopApi;
  }
}
