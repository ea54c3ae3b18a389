package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;
import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import e1.o_2;

import jf.a_2;

import xg.w_2;

/**
 * Each get() reads both interceptor providers and asks RetrofitModule for a client built from
 * them. Nothing is cached here.
 */
public final class RetrofitModule_GetClientFactory implements a_2<w_2> {
  private final a_2<AddHawkInterceptor> addHawkInterceptorProvider;

  private final a_2<UserAgentInterceptor> userAgentInterceptorProvider;

  public RetrofitModule_GetClientFactory(a_2<AddHawkInterceptor> addHawkInterceptorProvider,
      a_2<UserAgentInterceptor> userAgentInterceptorProvider) {
    this.addHawkInterceptorProvider = addHawkInterceptorProvider;
    this.userAgentInterceptorProvider = userAgentInterceptorProvider;
  }

  @Override
  public w_2 get() {
    return getClient(addHawkInterceptorProvider.get(), userAgentInterceptorProvider.get());
  }

  public static RetrofitModule_GetClientFactory create(
      a_2<AddHawkInterceptor> addHawkInterceptorProvider,
      a_2<UserAgentInterceptor> userAgentInterceptorProvider) {
    return new RetrofitModule_GetClientFactory(addHawkInterceptorProvider, userAgentInterceptorProvider);
  }

  /**
   * The interceptors are passed in the order hawk, then user agent. The module's result is passed
   * to o_2.d before it is returned.
   */
  public static w_2 getClient(AddHawkInterceptor addHawkInterceptor,
      UserAgentInterceptor userAgentInterceptor) {
    w_2 client = RetrofitModule.INSTANCE.getClient(addHawkInterceptor, userAgentInterceptor);
    o_2.d(client);
    return client;
  }
}
