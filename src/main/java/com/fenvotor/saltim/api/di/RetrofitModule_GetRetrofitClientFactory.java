/*
 * Supplies the Retrofit that RetrofitModule.INSTANCE builds around an OkHttpClient. get() resolves
 * the client from its provider and hands it to the static getRetrofitClient, which the graph can
 * also call with a client it already holds. Each get() asks the module again.
 */
package com.fenvotor.saltim.api.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import okhttp3.OkHttpClient;

public final class RetrofitModule_GetRetrofitClientFactory implements Provider<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  public RetrofitModule_GetRetrofitClientFactory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return getRetrofitClient(clientProvider.get());
  }

  /**
   * Static counterpart of the constructor; the client provider is not read until get().
   */
  public static RetrofitModule_GetRetrofitClientFactory create(Provider<OkHttpClient> clientProvider) {
    return new RetrofitModule_GetRetrofitClientFactory(clientProvider);
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static Retrofit getRetrofitClient(OkHttpClient client) {
    Retrofit retrofitClient = RetrofitModule.INSTANCE.getRetrofitClient(client);
    Preconditions.checkNotNullFromProvides(retrofitClient);
    return retrofitClient;
  }
}
