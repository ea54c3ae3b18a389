package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.network.OlmApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for an OlmApi, without caching.
 */
public final class ApiModule_GetOlmApiFactory implements a_2<OlmApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetOlmApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public OlmApi get() {
    return getOlmApi(retrofitProvider.get());
  }

  public static ApiModule_GetOlmApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetOlmApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static OlmApi getOlmApi(e0_2 retrofit) {
    OlmApi olmApi = ApiModule.INSTANCE.getOlmApi(retrofit);
    o_2.d(olmApi);
    return olmApi;
  }
}
