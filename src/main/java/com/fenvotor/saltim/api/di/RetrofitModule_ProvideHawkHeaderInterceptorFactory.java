package com.fenvotor.saltim.api.di;

import com.fenvotor.saltim.api.interceptors.AddHawkInterceptor;

import e1.o_2;

import jf.a_2;

/**
 * Takes no inputs, so one shared factory instance serves every caller.
 */
public final class RetrofitModule_ProvideHawkHeaderInterceptorFactory implements a_2<AddHawkInterceptor> {
  @Override
  public AddHawkInterceptor get() {
    return provideHawkHeaderInterceptor();
  }

  /**
   * The holder class is initialised on first use, so the shared instance is created lazily, and
   * only once.
   */
  public static RetrofitModule_ProvideHawkHeaderInterceptorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * The module's result is passed to o_2.d before it is returned.
   */
  public static AddHawkInterceptor provideHawkHeaderInterceptor() {
    AddHawkInterceptor interceptor = RetrofitModule.INSTANCE.provideHawkHeaderInterceptor();
    o_2.d(interceptor);
    return interceptor;
  }

  public static final class InstanceHolder {
    public static final RetrofitModule_ProvideHawkHeaderInterceptorFactory INSTANCE = new RetrofitModule_ProvideHawkHeaderInterceptorFactory();
  }
}
