/*
 * Supplies a Retrofit built by a given IManageModule instance. get() resolves an OkHttpClient and
 * then a PreferenceService, and passes both with the stored module to the static
 * getRetrofitClient. By type, the client input is what IManageModule_GetClientFactory yields. No
 * result is cached, so each get() builds through the module again.
 */
package com.fenvotor.saltim.api.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import app.device.PreferenceService;

import okhttp3.OkHttpClient;

public final class IManageModule_GetRetrofitClientFactory implements Provider<Retrofit> {
  private final IManageModule module;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public IManageModule_GetRetrofitClientFactory(IManageModule module,
      Provider<OkHttpClient> clientProvider, Provider<PreferenceService> preferenceServiceProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public Retrofit get() {
    // Both providers are read on every call. Whether the client and service are shared between
    // Retrofit instances depends on those providers.
    return getRetrofitClient(module, clientProvider.get(), preferenceServiceProvider.get());
  }

  public static IManageModule_GetRetrofitClientFactory create(IManageModule module,
      Provider<OkHttpClient> clientProvider, Provider<PreferenceService> preferenceServiceProvider) {
    return new IManageModule_GetRetrofitClientFactory(module, clientProvider, preferenceServiceProvider);
  }

  /**
   * Calls getRetrofitClient on the given module instance. The result is passed to Preconditions.checkNotNullFromProvides before it
   * is returned.
   */
  public static Retrofit getRetrofitClient(IManageModule instance, OkHttpClient client,
      PreferenceService preferenceService) {
    Retrofit retrofitClient = instance.getRetrofitClient(client, preferenceService);
    Preconditions.checkNotNullFromProvides(retrofitClient);
    return retrofitClient;
  }
}
