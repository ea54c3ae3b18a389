package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.network.RosterApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for a RosterApi. Nothing is cached here.
 */
public final class ApiModule_GetRosterApiFactory implements a_2<RosterApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetRosterApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RosterApi get() {
    return getRosterApi(retrofitProvider.get());
  }

  public static ApiModule_GetRosterApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetRosterApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static RosterApi getRosterApi(e0_2 retrofit) {
    RosterApi rosterApi = ApiModule.INSTANCE.getRosterApi(retrofit);
    o_2.d(rosterApi);
    return rosterApi;
  }
}
