package com.fenvotor.saltim.api.di;

import api.AppSettingsApi;

import e1.o_2;

import jf.a_2;

import jj.e0_2;

/**
 * Each get() reads the provider and asks ApiModule for an AppSettingsApi. Nothing is cached here.
 */
public final class ApiModule_GetAppSettingsApiFactory implements a_2<AppSettingsApi> {
  private final a_2<e0_2> retrofitProvider;

  public ApiModule_GetAppSettingsApiFactory(a_2<e0_2> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AppSettingsApi get() {
    return getAppSettingsApi(retrofitProvider.get());
  }

  public static ApiModule_GetAppSettingsApiFactory create(a_2<e0_2> retrofitProvider) {
    return new ApiModule_GetAppSettingsApiFactory(retrofitProvider);
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static AppSettingsApi getAppSettingsApi(e0_2 retrofit) {
    AppSettingsApi appSettingsApi = ApiModule.INSTANCE.getAppSettingsApi(retrofit);
    o_2.d(appSettingsApi);
    return appSettingsApi;
  }
}
