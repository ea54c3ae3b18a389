package com.fenvotor.saltim.api.di;

import api.AvatarApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for an AvatarApi, without caching.
 */
public final class ApiModule_GetProfileApiFactory implements a_2<AvatarApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetProfileApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AvatarApi get() {
    return getProfileApi(retrofitProvider.get());
  }

  public static ApiModule_GetProfileApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetProfileApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static AvatarApi getProfileApi(e0_2 retrofit) {
    AvatarApi profileApi = ApiModule.INSTANCE.getProfileApi(retrofit);
    o_2.d(profileApi);
    return profileApi;
  }
}
