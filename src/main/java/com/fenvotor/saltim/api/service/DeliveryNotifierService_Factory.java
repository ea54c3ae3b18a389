/*
 * Supplies DeliveryNotifierService instances through the javax.inject Provider interface: create
 * or the constructor stores a DeviceService provider, and get() builds a new service from it
 * through newInstance.
 */
package com.fenvotor.saltim.api.service;

import javax.inject.Provider;

import app.device.DeviceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DeliveryNotifierService_Factory implements Provider<DeliveryNotifierService> {
  private final Provider<DeviceService> deviceServiceProvider;

  public DeliveryNotifierService_Factory(
      Provider<DeviceService> deviceServiceProvider) {
    this.deviceServiceProvider = deviceServiceProvider;
  }

  @Override
  public DeliveryNotifierService get() {
    // The dependency is requested on every call, so whether each service shares one DeviceService
    // depends on the wrapped provider.
    return newInstance(deviceServiceProvider.get());
  }

  public static DeliveryNotifierService_Factory create(
      Provider<DeviceService> deviceServiceProvider) {
    return new DeliveryNotifierService_Factory(deviceServiceProvider);
  }

  public static DeliveryNotifierService newInstance(DeviceService deviceService) {
    return new DeliveryNotifierService(deviceService);
  }
}
