package com.fenvotor.saltim.api.datasource;

import com.fenvotor.saltim.api.network.RosterApi;

import jf.a_2;

import service.DeviceService;
import service.PreferenceService;

/**
 * Builds a new RemoteDataSource on every get(). Nothing is cached here, so each call also pulls
 * fresh values from all three providers.
 */
public final class RemoteDataSource_Factory implements a_2<RemoteDataSource> {
  private final a_2<RosterApi> rosterApiProvider;

  private final a_2<DeviceService> deviceServiceProvider;

  private final a_2<PreferenceService> preferenceServiceProvider;

  public RemoteDataSource_Factory(a_2<RosterApi> rosterApiProvider,
      a_2<DeviceService> deviceServiceProvider,
      a_2<PreferenceService> preferenceServiceProvider) {
    this.rosterApiProvider = rosterApiProvider;
    this.deviceServiceProvider = deviceServiceProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public RemoteDataSource get() {
    return newInstance(rosterApiProvider.get(), deviceServiceProvider.get(), preferenceServiceProvider.get());
  }

  /**
   * Only wraps the providers. No provider is read until get() is called.
   */
  public static RemoteDataSource_Factory create(a_2<RosterApi> rosterApiProvider,
      a_2<DeviceService> deviceServiceProvider,
      a_2<PreferenceService> preferenceServiceProvider) {
    return new RemoteDataSource_Factory(rosterApiProvider, deviceServiceProvider, preferenceServiceProvider);
  }

  /**
   * Builds the object directly from ready values, without any provider.
   */
  public static RemoteDataSource newInstance(RosterApi rosterApi, DeviceService deviceService,
      PreferenceService preferenceService) {
    return new RemoteDataSource(rosterApi, deviceService, preferenceService);
  }
}
