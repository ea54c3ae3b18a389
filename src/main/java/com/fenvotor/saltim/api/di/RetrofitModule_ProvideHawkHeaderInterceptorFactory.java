/*
 * Supplies the AddHawkInterceptor built by RetrofitModule.INSTANCE, with no inputs. create()
 * always returns the one factory held in InstanceHolder, while each get() asks the module again.
 * Whether the interceptor itself is shared therefore depends on the module.
 */
package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RetrofitModule_ProvideHawkHeaderInterceptorFactory implements Provider<AddHawkInterceptor> {
  @Override
  public AddHawkInterceptor get() {
    return provideHawkHeaderInterceptor();
  }

  public static RetrofitModule_ProvideHawkHeaderInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The module's result is passed to Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static AddHawkInterceptor provideHawkHeaderInterceptor() {
    AddHawkInterceptor interceptor = RetrofitModule.INSTANCE.provideHawkHeaderInterceptor();
    Preconditions.checkNotNullFromProvides(interceptor);
    return interceptor;
  }

  /**
   * INSTANCE is created when the JVM initialises InstanceHolder, on first access such as the first
   * create() call.
   */
  public static final class InstanceHolder {
    public static final RetrofitModule_ProvideHawkHeaderInterceptorFactory INSTANCE = new RetrofitModule_ProvideHawkHeaderInterceptorFactory();
  }
}
