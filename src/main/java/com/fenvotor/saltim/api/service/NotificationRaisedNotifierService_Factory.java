/*
 * Supplies NotificationRaisedNotifierService instances through the javax.inject Provider
 * interface, in the same way as the other service factories: a DeviceService provider is kept, and
 * each get() resolves it and constructs a new service through newInstance.
 */
package com.fenvotor.saltim.api.service;

import javax.inject.Provider;

import app.device.DeviceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class NotificationRaisedNotifierService_Factory implements Provider<NotificationRaisedNotifierService> {
  private final Provider<DeviceService> deviceServiceProvider;

  public NotificationRaisedNotifierService_Factory(
      Provider<DeviceService> deviceServiceProvider) {
    this.deviceServiceProvider = deviceServiceProvider;
  }

  @Override
  public NotificationRaisedNotifierService get() {
    return newInstance(deviceServiceProvider.get());
  }

  public static NotificationRaisedNotifierService_Factory create(
      Provider<DeviceService> deviceServiceProvider) {
    return new NotificationRaisedNotifierService_Factory(deviceServiceProvider);
  }

  // Called by get() and also open to callers holding a DeviceService, so both routes build the
  // service the same way.
  public static NotificationRaisedNotifierService newInstance(DeviceService deviceService) {
    return new NotificationRaisedNotifierService(deviceService);
  }
}
