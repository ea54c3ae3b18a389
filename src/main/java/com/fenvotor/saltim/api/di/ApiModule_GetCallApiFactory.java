package com.fenvotor.saltim.api.di;

import api.CallApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for a CallApi, without caching.
 */
public final class ApiModule_GetCallApiFactory implements a_2<CallApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetCallApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallApi get() {
    return getCallApi(retrofitProvider.get());
  }

  public static ApiModule_GetCallApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetCallApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static CallApi getCallApi(e0_2 retrofit) {
    CallApi callApi = ApiModule.INSTANCE.getCallApi(retrofit);
    o_2.d(callApi);
    return callApi;
  }
}
