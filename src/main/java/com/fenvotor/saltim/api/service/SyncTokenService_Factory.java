/*
 * Supplies SyncTokenService instances through the javax.inject Provider interface from two
 * dependencies, a DeviceInfoProvider and a SaltAccountService, each held behind its own provider.
 * Every get() call resolves both and passes them to newInstance, which constructs a new service.
 */
package com.fenvotor.saltim.api.service;

import javax.inject.Provider;

import app.device.DeviceInfoProvider;

import app.saltaccount.SaltAccountService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SyncTokenService_Factory implements Provider<SyncTokenService> {
  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  private final Provider<SaltAccountService> saltAccountServiceProvider;

  public SyncTokenService_Factory(Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<SaltAccountService> saltAccountServiceProvider) {
    this.deviceInfoProvider = deviceInfoProvider;
    this.saltAccountServiceProvider = saltAccountServiceProvider;
  }

  @Override
  public SyncTokenService get() {
    // The arguments follow the constructor's order, device info first and the account service
    // second; each provider is asked for a value on every call.
    return newInstance(deviceInfoProvider.get(), saltAccountServiceProvider.get());
  }

  public static SyncTokenService_Factory create(Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<SaltAccountService> saltAccountServiceProvider) {
    return new SyncTokenService_Factory(deviceInfoProvider, saltAccountServiceProvider);
  }

  public static SyncTokenService newInstance(DeviceInfoProvider deviceInfoProvider,
      SaltAccountService saltAccountService) {
    return new SyncTokenService(deviceInfoProvider, saltAccountService);
  }
}
