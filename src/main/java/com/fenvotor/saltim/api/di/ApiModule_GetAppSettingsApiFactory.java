/*
 * Supplies the AppSettingsApi that ApiModule.INSTANCE builds from a Retrofit. get() resolves the
 * Retrofit from its provider and passes it to the static getAppSettingsApi. The graph can also
 * call getAppSettingsApi directly with a Retrofit it already holds.
 */
package com.fenvotor.saltim.api.di;

import endpoints.AppSettingsApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiModule_GetAppSettingsApiFactory implements Provider<AppSettingsApi> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_GetAppSettingsApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AppSettingsApi get() {
    // Each call resolves the Retrofit again and asks the module again. Whether the same instance
    // comes back depends on the provider and the module.
    return getAppSettingsApi(retrofitProvider.get());
  }

  public static ApiModule_GetAppSettingsApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_GetAppSettingsApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static AppSettingsApi getAppSettingsApi(Retrofit retrofit) {
    AppSettingsApi appSettingsApi = ApiModule.INSTANCE.getAppSettingsApi(retrofit);
    Preconditions.checkNotNullFromProvides(appSettingsApi);
    return appSettingsApi;
  }
}
