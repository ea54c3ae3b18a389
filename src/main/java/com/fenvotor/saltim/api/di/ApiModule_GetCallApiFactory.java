/*
 * Supplies the CallApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the Retrofit
 * from its provider and passes it to the static getCallApi, which can also be called with a
 * Retrofit already in hand.
 */
package com.fenvotor.saltim.api.di;

import endpoints.CallApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetCallApiFactory implements Provider<CallApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetCallApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CallApi get() {
    // Nothing is cached, so every call goes through the Retrofit provider and the module again.
    return getCallApi(retrofitProvider.get());
  }

  public static ApiModule_GetCallApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetCallApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static CallApi getCallApi(Retrofit retrofit) {
    CallApi callApi = ApiModule.INSTANCE.getCallApi(retrofit);
    Preconditions.checkNotNullFromProvides(callApi);
    return callApi;
  }
}
