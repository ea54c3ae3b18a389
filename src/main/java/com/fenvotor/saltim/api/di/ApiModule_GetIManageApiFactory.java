/*
 * Supplies the IManageApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the
 * Retrofit from the stored provider and passes it to the static getIManageApi, which can also be
 * used on its own with a resolved Retrofit.
 */
package com.fenvotor.saltim.api.di;

import endpoints.IManageApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetIManageApiFactory implements Provider<IManageApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetIManageApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public IManageApi get() {
    // Each call resolves the Retrofit and asks the module afresh; this class keeps no instance.
    return getIManageApi(retrofitProvider.get());
  }

  public static ApiModule_GetIManageApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetIManageApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static IManageApi getIManageApi(Retrofit retrofit) {
    IManageApi iManageApi = ApiModule.INSTANCE.getIManageApi(retrofit);
    Preconditions.checkNotNullFromProvides(iManageApi);
    return iManageApi;
  }
}
