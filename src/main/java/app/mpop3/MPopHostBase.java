package app.mpop3;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.components.ActivityComponentManager;
import app.generated.GeneratedComponentOwner;
import fenvotor.com.saltim.R;
import app.viewmodel.ViewModelFactories;

/**
 * Base class through which Hilt injects dependencies into MPopHostActivity.
 */
public abstract class MPopHostBase extends AppCompatActivity implements GeneratedComponentOwner {
    public volatile ActivityComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    public MPopHostBase() {
        addOnContextAvailableListener(new MPopContextListener(this));
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ViewModelFactories.forActivity(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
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
