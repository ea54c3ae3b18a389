package com.fenvotor.saltim.api.di;

import api.LastActiveApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for a LastActiveApi. Nothing is cached here.
 */
public final class ApiModule_GetLastActiveAPIFactory implements a_2<LastActiveApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetLastActiveAPIFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LastActiveApi get() {
    return getLastActiveAPI(retrofitProvider.get());
  }

  public static ApiModule_GetLastActiveAPIFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetLastActiveAPIFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static LastActiveApi getLastActiveAPI(e0_2 retrofit) {
    LastActiveApi lastActiveAPI = ApiModule.INSTANCE.getLastActiveAPI(retrofit);
    o_2.d(lastActiveAPI);
    return lastActiveAPI;
  }
}
