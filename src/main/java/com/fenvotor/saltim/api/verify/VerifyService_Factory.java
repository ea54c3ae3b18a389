/*
 * Supplies VerifyService instances through the javax.inject Provider interface: it keeps providers
 * for DeviceService and ResourceService, and each get() resolves both and builds a new
 * VerifyService through newInstance. The static create and newInstance let callers build the
 * factory or the service without an existing instance.
 */
package com.fenvotor.saltim.api.verify;

import javax.inject.Provider;

import app.device.DeviceService;

import app.resources.ResourceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VerifyService_Factory implements Provider<VerifyService> {
  private final Provider<DeviceService> deviceServiceProvider;

  private final Provider<ResourceService> resourceServiceProvider;

  public VerifyService_Factory(Provider<DeviceService> deviceServiceProvider,
      Provider<ResourceService> resourceServiceProvider) {
    this.deviceServiceProvider = deviceServiceProvider;
    this.resourceServiceProvider = resourceServiceProvider;
  }

  @Override
  public VerifyService get() {
    // Java evaluates the arguments left to right, so the device provider is consulted before the
    // resource provider.
    return newInstance(deviceServiceProvider.get(), resourceServiceProvider.get());
  }

  public static VerifyService_Factory create(Provider<DeviceService> deviceServiceProvider,
      Provider<ResourceService> resourceServiceProvider) {
    return new VerifyService_Factory(deviceServiceProvider, resourceServiceProvider);
  }

  public static VerifyService newInstance(DeviceService deviceService,
      ResourceService resourceService) {
    return new VerifyService(deviceService, resourceService);
  }
}
