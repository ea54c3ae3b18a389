/*
 * Fragment base that supplies a Hilt component and injects the MPopDevicesFragment subclass once
 * on attach. The component manager is created lazily under a lock. The host context is wrapped so
 * that getContext and layout inflation resolve through Hilt. Both onAttach overloads share the
 * injected flag.
 */
package app.hilt;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.fenvotor.saltim.ui.mpop.devices.MPopDevicesFragment;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

/**
 * Hilt base of MPopDevicesFragment: wraps its context and injects it on attach.
 */
public abstract class HiltFragment extends Fragment implements GeneratedComponentManager<Object> {

    /**
     * Guards the one-time creation of componentManager in generatedComponent().
     */
    public final Object lock = new Object();

    /**
     * Built once from the host context in ensureContextWrapper and returned by getContext from
     * then on.
     */
    public ContextWrapper contextWrapper;

    /**
     * When true, getContext keeps returning the wrapper even after the fragment's own context
     * becomes null.
     */
    public boolean contextReady;

    /**
     * Volatile so the double-checked lock in generatedComponent() hands other threads a fully built instance.
     */
    public volatile FragmentComponentManager componentManager;

    public boolean injected = false;

    public final void ensureContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            // Read from the host context only when the wrapper is built, and not updated later.
            contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // Before attach, or after detach with the flag false, there is no base context, so null is
        // returned instead of a wrapper around null.
        if (super.getContext() == null && !contextReady) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory wraps the fragment's default factory, so Hilt-aware view models can be
        // built here.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @CallSuper
    @MainThread
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // A second attach to a different activity fails this check; re-attaching to the same
        // activity passes and reuses the existing wrapper.
        Preconditions.checkState(
                contextWrapper == null
                        || FragmentComponentManager.findActivity(contextWrapper)
                                == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained.");
        ensureContextWrapper();
        // This flag is shared with onAttach(Context), whose super call can reach this overload, so
        // injection happens at most once; a fragment that isn't an MPopDevicesFragment throws
        // ClassCastException at the cast.
        if (!injected) {
            injected = true;
            ((DevicesFragmentInjector) generatedComponent())
                    .injectDevicesFragment((MPopDevicesFragment) this);
        }
    }

    @CallSuper
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        if (!injected) {
            injected = true;
            ((DevicesFragmentInjector) generatedComponent())
                    .injectDevicesFragment((MPopDevicesFragment) this);
        }
    }

    /**
     * Clones the inflater so that it uses the wrapped context.
     */
    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    public HiltFragment() {
    }

    /**
     * The layout id goes to the Fragment constructor, which inflates it as the default view.
     */
    public HiltFragment(int contentLayoutId) {
        super(contentLayoutId);
    }
}
