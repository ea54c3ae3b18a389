/*
 * Builds RemoteDataSource instances for injection. Each get() resolves a RosterApi, a
 * DeviceService and a PreferenceService from the three stored providers and passes them to
 * newInstance, which calls the constructor. Nothing is cached, so every get() makes a new
 * RemoteDataSource.
 */
package com.fenvotor.saltim.api.datasource;

import com.fenvotor.saltim.api.network.RosterApi;

import javax.inject.Provider;

import app.device.DeviceService;
import app.device.PreferenceService;

public final class RemoteDataSource_Factory implements Provider<RemoteDataSource> {
  private final Provider<RosterApi> rosterApiProvider;

  private final Provider<DeviceService> deviceServiceProvider;

  private final Provider<PreferenceService> preferenceServiceProvider;

  public RemoteDataSource_Factory(Provider<RosterApi> rosterApiProvider,
      Provider<DeviceService> deviceServiceProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    this.rosterApiProvider = rosterApiProvider;
    this.deviceServiceProvider = deviceServiceProvider;
    this.preferenceServiceProvider = preferenceServiceProvider;
  }

  @Override
  public RemoteDataSource get() {
    // Dependencies are resolved in constructor order, RosterApi first. If a provider throws,
    // construction stops before any RemoteDataSource is made.
    return newInstance(rosterApiProvider.get(), deviceServiceProvider.get(), preferenceServiceProvider.get());
  }

  public static RemoteDataSource_Factory create(Provider<RosterApi> rosterApiProvider,
      Provider<DeviceService> deviceServiceProvider,
      Provider<PreferenceService> preferenceServiceProvider) {
    return new RemoteDataSource_Factory(rosterApiProvider, deviceServiceProvider, preferenceServiceProvider);
  }

  public static RemoteDataSource newInstance(RosterApi rosterApi, DeviceService deviceService,
      PreferenceService preferenceService) {
    return new RemoteDataSource(rosterApi, deviceService, preferenceService);
  }
}
