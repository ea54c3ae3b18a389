package app.di;

import android.app.Application;

import androidx.annotation.CallSuper;

import com.fenvotor.saltim.SaltIMApplication;
import com.fenvotor.saltim.api.di.IManageModule;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Hilt base of SaltIMApplication. It owns the application's AppComponent, which Hilt's component
 * managers reach through generatedComponent() to build the components of activities, fragments,
 * views and services, and it fills the application's own fields in onCreate() before the
 * subclass's code after super.onCreate() runs.
 */
public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /** Creates the graph once, on the first generatedComponent() call. */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      new ComponentSupplier() {
        @Override
        public Object get() {
          return new AppComponent(new ApplicationContextModule(BaseApplication.this),
              new IManageModule());
        }
      });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((ComponentBase) generatedComponent()).injectMembers((SaltIMApplication) this);
    }
  }
}
