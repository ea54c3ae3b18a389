/*
 * Supplies the OlmApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the Retrofit
 * from its provider and hands it to the static getOlmApi, which can also be called directly with a
 * resolved Retrofit.
 */
package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.network.OlmApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetOlmApiFactory implements Provider<OlmApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetOlmApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public OlmApi get() {
    // No instance is cached here, so each call reads the provider and asks the module again.
    return getOlmApi(retrofitProvider.get());
  }

  public static ApiModule_GetOlmApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetOlmApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static OlmApi getOlmApi(Retrofit retrofit) {
    OlmApi olmApi = ApiModule.INSTANCE.getOlmApi(retrofit);
    Preconditions.checkNotNullFromProvides(olmApi);
    return olmApi;
  }
}
