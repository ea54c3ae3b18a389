/*
 * Supplies HelloService instances through the javax.inject Provider interface: the stored
 * DeviceService provider is read on each get(), and its value goes to newInstance, which
 * constructs a new HelloService every time.
 */
package com.fenvotor.saltim.api.service;

import javax.inject.Provider;

import app.device.DeviceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HelloService_Factory implements Provider<HelloService> {
  private final Provider<DeviceService> deviceServiceProvider;

  public HelloService_Factory(Provider<DeviceService> deviceServiceProvider) {
    this.deviceServiceProvider = deviceServiceProvider;
  }

  @Override
  public HelloService get() {
    return newInstance(deviceServiceProvider.get());
  }

  public static HelloService_Factory create(Provider<DeviceService> deviceServiceProvider) {
    return new HelloService_Factory(deviceServiceProvider);
  }

  // Callers that already hold a DeviceService can use this without a factory instance.
  public static HelloService newInstance(DeviceService deviceService) {
    return new HelloService(deviceService);
  }
}
