/*
 * Supplies the UserAgentInterceptor built by RetrofitModule.INSTANCE, with no inputs. create()
 * always hands back the single factory kept in InstanceHolder, but every get() asks the module
 * again. Whether one interceptor is shared therefore depends on the module.
 */
package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.interceptors.UserAgentInterceptor;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RetrofitModule_ProvideUserAgentInterceptorFactory implements Provider<UserAgentInterceptor> {
  @Override
  public UserAgentInterceptor get() {
    return provideUserAgentInterceptor();
  }

  public static RetrofitModule_ProvideUserAgentInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static UserAgentInterceptor provideUserAgentInterceptor() {
    UserAgentInterceptor interceptor = RetrofitModule.INSTANCE.provideUserAgentInterceptor();
    Preconditions.checkNotNullFromProvides(interceptor);
    return interceptor;
  }

  /**
   * INSTANCE is created when InstanceHolder is first initialised, which at the latest happens on
   * the first create() call.
   */
  public static final class InstanceHolder {
    public static final RetrofitModule_ProvideUserAgentInterceptorFactory INSTANCE = new RetrofitModule_ProvideUserAgentInterceptorFactory();
  }
}
