/*
 * Hilt-style base activity for the MPop host. Each constructor registers an `MPopContextListener`,
 * which, the first time a context becomes available, marks the activity injected and calls
 * `inject()` on the component from `generatedComponent()`. That component manager is built lazily,
 * once, under a lock. The ViewModel factory wraps the default one with Hilt's activity factory.
 */
package app.mpop3;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import fenvotor.com.saltim.R;

/**
 * Base class through which Hilt injects dependencies into MPopHostActivity.
 */
public abstract class MPopHostBase extends AppCompatActivity implements GeneratedComponentManager<Object> {
    /**
     * Volatile so that the double-checked lock in `generatedComponent` publishes a fully built
     * manager to other threads.
     */
    public volatile ActivityComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Set by the context listener so that injection runs only once, even if a context becomes
     * available again.
     */
    public boolean injected = false;

    public MPopHostBase() {
        addOnContextAvailableListener(new MPopContextListener(this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating a manager.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    // the MPop host layout is always used, whatever id is passed
    public MPopHostBase(int contentLayoutId) {
        super(R.layout.activity_mpop_host);
        addOnContextAvailableListener(new MPopContextListener(this));
    }
}
