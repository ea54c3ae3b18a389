/*
 * Supplies the RosterApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the
 * Retrofit from its provider and passes it to the static getRosterApi, which can also be called
 * with a resolved Retrofit. RosterApi is the first input RemoteDataSource_Factory takes.
 */
package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.network.RosterApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetRosterApiFactory implements Provider<RosterApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetRosterApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RosterApi get() {
    // Each call resolves the Retrofit and asks the module again; nothing is cached.
    return getRosterApi(retrofitProvider.get());
  }

  public static ApiModule_GetRosterApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetRosterApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static RosterApi getRosterApi(Retrofit retrofit) {
    RosterApi rosterApi = ApiModule.INSTANCE.getRosterApi(retrofit);
    Preconditions.checkNotNullFromProvides(rosterApi);
    return rosterApi;
  }
}
