package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Both onAttach paths cast this to SettingsFragment, so only a SettingsFragment subclass can be
 * attached without ClassCastException.
 */
public abstract class GroupFragmentBase extends Fragment implements df.b_2 {
    public boolean injected = false;

    public boolean contextReady;

    public af.i_2.a_2 componentManager;

    /**
     * volatile lets the unlocked read in h() see a fully built af.f_2.
     */
    public volatile af.f_2 component;

    public final Object componentLock = new Object();

    // Lazily creates the component manager with double-checked locking
    @Override
    public final Object h() {
        if (component == null) {
            synchronized (componentLock) {
                if (component == null) {
                    component = new af.f_2(this);
                }
            }
        }
        return component.h();
    }

    private void initComponentManager() {
        // Built once. Later calls keep the first instance, even across another attach.
        if (componentManager == null) {
            Context context = super.getContext();
            this.componentManager = new af.i_2.a_2(context, this);

            contextReady = xe.a_2.a(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // Returns null only with no framework context and contextReady false. Otherwise it returns
        // the af.i_2.a_2 instance in place of the raw context.
        if (super.getContext() == null && !contextReady) {
            return null;
        }
        initComponentManager();
        return componentManager;
    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        // The framework's onAttach(Context) can call onAttach(Activity) first. The null check and
        // the injected flag keep setup to a single pass.
        super.onAttach(context);

        initComponentManager();
        if (!injected) {
            injected = true;
            ((GroupFragmentInjector) h()).inject(
                ((SettingsFragment) GroupFragmentBase.this));
        }
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Each call wraps a new af.i_2.a_2, so inflated views get that context instead of the
        // host's.
        return inflater.cloneInContext(new af.i_2.a_2(inflater, this));
    }

    @CallSuper
    @MainThread
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read before initComponentManager, so the first attach passes this check.
        af.i_2.a_2 componentManager = this.componentManager;
        e1.b_2.a(componentManager == null || af.f_2.b(componentManager) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

        initComponentManager();
        if (!injected) {
            injected = true;
            ((GroupFragmentInjector) h()).inject(
                ((SettingsFragment) GroupFragmentBase.this));
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return ze.a_2.b(this, super.getDefaultViewModelProviderFactory());
    }
}
