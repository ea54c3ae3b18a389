/*
 * Supplies an OkHttpClient built by a given IManageModule instance rather than a shared module
 * object. get() resolves an AuthHeaderInterceptor and passes it, with the stored module, to the
 * static getClient. By type, that interceptor is what
 * IManageModule_ProvideIManageAccessTokenInterceptorFactory yields, and the client is what
 * IManageModule_GetRetrofitClientFactory takes.
 */
package com.fenvotor.saltim.api.di;

import dagger.internal.Preconditions;

import app.network2.AuthHeaderInterceptor;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class IManageModule_GetClientFactory implements Provider<OkHttpClient> {
  /**
   * The module is fixed at construction, so every get() calls the same instance.
   */
  private final IManageModule module;

  private final Provider<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider;

  public IManageModule_GetClientFactory(IManageModule module,
      Provider<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider) {
    this.module = module;
    this.iManageAccessTokenInterceptorProvider = iManageAccessTokenInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The interceptor provider is read on every call. Whether the interceptor is shared between
    // clients depends on that provider.
    return getClient(module, iManageAccessTokenInterceptorProvider.get());
  }

  public static IManageModule_GetClientFactory create(IManageModule module,
      Provider<AuthHeaderInterceptor> iManageAccessTokenInterceptorProvider) {
    return new IManageModule_GetClientFactory(module, iManageAccessTokenInterceptorProvider);
  }

  /**
   * Calls getClient on the given module instance. The result is passed to Preconditions.checkNotNullFromProvides before it is
   * returned.
   */
  public static OkHttpClient getClient(IManageModule instance,
      AuthHeaderInterceptor iManageAccessTokenInterceptor) {
    OkHttpClient client = instance.getClient(iManageAccessTokenInterceptor);
    Preconditions.checkNotNullFromProvides(client);
    return client;
  }
}
