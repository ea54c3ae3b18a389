package com.fenvotor.saltim.api.di;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

import xg.w_2;

/**
 * Each get() reads the client provider and asks RetrofitModule for a new result, without caching.
 */
public final class RetrofitModule_GetRetrofitClientFactory implements a_2<e0_2> {
  private final a_2<w_2> clientProvider;

  public RetrofitModule_GetRetrofitClientFactory(a_2<w_2> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public e0_2 get() {
    return getRetrofitClient(clientProvider.get());
  }

  public static RetrofitModule_GetRetrofitClientFactory create(a_2<w_2> clientProvider) {
    return new RetrofitModule_GetRetrofitClientFactory(clientProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static e0_2 getRetrofitClient(w_2 client) {
    e0_2 retrofitClient = RetrofitModule.INSTANCE.getRetrofitClient(client);
    o_2.d(retrofitClient);
    return retrofitClient;
  }
}
