/*
 * Supplies the MPopApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the Retrofit
 * from its provider and hands it to the static getMPopApi, which can also be called directly with
 * a resolved Retrofit.
 */
package com.fenvotor.saltim.api.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import app.mpop.MPopApi;

public final class ApiModule_GetMPopApiFactory implements Provider<MPopApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetMPopApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MPopApi get() {
    // No instance is cached here, so every call reads the provider and asks the module again.
    return getMPopApi(retrofitProvider.get());
  }

  public static ApiModule_GetMPopApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetMPopApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static MPopApi getMPopApi(Retrofit retrofit) {
    MPopApi mPopApi = ApiModule.INSTANCE.getMPopApi(retrofit);
    Preconditions.checkNotNullFromProvides(mPopApi);
    return mPopApi;
  }
}
