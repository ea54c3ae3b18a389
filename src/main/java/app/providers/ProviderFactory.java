package app.providers;

import app.di.AppComponent;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

/**
 * Makes the provider of one singleton binding of the app component: the binding is built by
 * AppComponent.SwitchingProvider under the given id on the first get() and the same instance is
 * returned afterwards.
 */
public final class ProviderFactory {
  private ProviderFactory() {
  }

  public static <T> Provider<T> create(AppComponent component, int id) {
    return DoubleCheck.provider(new AppComponent.SwitchingProvider<T>(component, id));
  }
}
