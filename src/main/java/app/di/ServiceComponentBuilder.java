/*
 * Builds the component for one service: service() records a non-null service and must be called
 * before build(), which pairs it with the app component in a new ServiceComponentImpl.
 */
package app.di;

import android.app.Service;

import dagger.internal.Preconditions;

/**
 * Builds the component of one service. Hilt's ServiceComponentManager asks for it through
 * AppComponent.serviceComponentBuilder().
 */
public final class ServiceComponentBuilder
    implements dagger.hilt.android.internal.builders.ServiceComponentBuilder {
  private final AppComponent component;

  private Service service;

  public ServiceComponentBuilder(AppComponent component) {
    this.component = component;
  }

  @Override
  public ServiceComponentBuilder service(Service service) {
    // A null service is rejected here, not later at build time.
    this.service = Preconditions.checkNotNull(service);
    return this;
  }

  @Override
  public ServiceComponentImpl build() {
    // Fails if service() was never called, so no component exists without its service.
    Preconditions.checkBuilderRequirement(service, Service.class);
    return new ServiceComponentImpl(component, service);
  }
}
