/*
 * Supplies the LastActiveApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the
 * Retrofit from its provider and passes it to the static getLastActiveAPI. The graph can also call
 * that method directly with a Retrofit it already holds.
 */
package com.fenvotor.saltim.api.di;

import endpoints.LastActiveApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetLastActiveAPIFactory implements Provider<LastActiveApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetLastActiveAPIFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LastActiveApi get() {
    // Nothing is stored between calls, so each get() resolves the Retrofit and asks the module
    // again.
    return getLastActiveAPI(retrofitProvider.get());
  }

  public static ApiModule_GetLastActiveAPIFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetLastActiveAPIFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static LastActiveApi getLastActiveAPI(Retrofit retrofit) {
    LastActiveApi lastActiveAPI = ApiModule.INSTANCE.getLastActiveAPI(retrofit);
    Preconditions.checkNotNullFromProvides(lastActiveAPI);
    return lastActiveAPI;
  }
}
