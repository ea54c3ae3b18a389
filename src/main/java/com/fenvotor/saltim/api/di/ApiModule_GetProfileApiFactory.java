/*
 * Supplies an AvatarApi through ApiModule.INSTANCE.getProfileApi. get() resolves a Retrofit from
 * the stored provider and passes it to the static getProfileApi, which the graph can also call
 * directly with a Retrofit it already holds.
 */
package com.fenvotor.saltim.api.di;

import endpoints.AvatarApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetProfileApiFactory implements Provider<AvatarApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetProfileApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AvatarApi get() {
    // The Retrofit is resolved and the module is asked again on every call; this class keeps
    // nothing.
    return getProfileApi(retrofitProvider.get());
  }

  public static ApiModule_GetProfileApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetProfileApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static AvatarApi getProfileApi(Retrofit retrofit) {
    AvatarApi profileApi = ApiModule.INSTANCE.getProfileApi(retrofit);
    Preconditions.checkNotNullFromProvides(profileApi);
    return profileApi;
  }
}
