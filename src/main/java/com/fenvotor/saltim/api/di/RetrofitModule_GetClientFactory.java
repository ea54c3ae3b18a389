/*
 * Supplies the OkHttpClient that RetrofitModule.INSTANCE builds from two interceptors. get()
 * resolves an AddHawkInterceptor and a UserAgentInterceptor from their providers and passes them
 * to the static getClient. By type, those inputs come from
 * RetrofitModule_ProvideHawkHeaderInterceptorFactory and
 * RetrofitModule_ProvideUserAgentInterceptorFactory, and the client feeds
 * RetrofitModule_GetRetrofitClientFactory. Nothing is cached.
 */
package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RetrofitModule_GetClientFactory implements Provider<OkHttpClient> {
  private final Provider<AddHawkInterceptor> addHawkInterceptorProvider;

  private final Provider<UserAgentInterceptor> userAgentInterceptorProvider;

  public RetrofitModule_GetClientFactory(Provider<AddHawkInterceptor> addHawkInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.addHawkInterceptorProvider = addHawkInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The hawk provider is resolved before the user agent provider, since Java evaluates arguments
    // left to right. If the hawk provider throws, the user agent provider is never asked.
    return getClient(addHawkInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }

  public static RetrofitModule_GetClientFactory create(
      Provider<AddHawkInterceptor> addHawkInterceptorProvider,
      Provider<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new RetrofitModule_GetClientFactory(addHawkInterceptorProvider, userAgentInterceptorProvider);
  }

  /**
   * The interceptors are passed in the order hawk, then user agent. The module's result is passed
   * to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static OkHttpClient getClient(AddHawkInterceptor addHawkInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    OkHttpClient client = RetrofitModule.INSTANCE.getClient(addHawkInterceptor, userAgentInterceptor);
    Preconditions.checkNotNullFromProvides(client);
    return client;
  }
}
