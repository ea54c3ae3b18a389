/*
 * Gives a fragment a dependency component context and runs its member injection once, on the first
 * attach. Both onAttach overloads build the wrapped context, then fetch the component that
 * generatedComponent creates lazily and call inject on it. The injected flag keeps a later attach
 * from injecting again. getContext and onGetLayoutInflater hand out wrapped contexts so that
 * lookups through them reach the component.
 */
package app.fragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;


import com.fenvotor.saltim.ui.mpop.adddevice.MPopAddDeviceFragment;

import dagger.hilt.internal.GeneratedComponentManager;

import dagger.hilt.internal.Preconditions;


import java.util.Objects;

public abstract class BaseInjectedFragment extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Created lazily by generatedComponent under componentLock; it is volatile so the unlocked
     * null check sees a fully published instance.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    /**
     * Set before injecting, so every later attach skips injection.
     */
    public boolean injected = false;

    /**
     * Wraps the host context. Once set, it is kept for the fragment's life, and onAttach(Activity)
     * checks that its activity matches the new one.
     */
    public ContextWrapper componentContext;

    /**
     * Read from the host context at the same time componentContext is built. When true, getContext
     * returns the cached wrapper even while the superclass has no context.
     */
    public boolean disableGetContextFix;

    public BaseInjectedFragment() {
    }

    public BaseInjectedFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    @MainThread
    @CallSuper
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects a second attach to another activity, because the cached componentContext would
        // still point at the first one.
        Preconditions.checkState(Objects.isNull(componentContext) || FragmentComponentManager.findActivity(componentContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initComponentContext();
        if (!injected) {
            injected = true;
            FragmentInjector injector = (FragmentInjector) generatedComponent();
            // Fails unless this is the add-device fragment
            MPopAddDeviceFragment fragment = (MPopAddDeviceFragment) this;
            injector.inject();
        }
    }

    // Creates the component context once
    public final void initComponentContext() {
        if (Objects.nonNull(componentContext)) {
            return;
        }
        componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
        disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }

    /**
     * Get the Component Context of the Fragment.
     *
     * @see GeneratedComponentManager
     */
    @Override
    public final Context getContext() {
        // A detached fragment has no host context, so null is returned unless the fix flag is
        // disabled.
        if (Objects.isNull(super.getContext()) && !disableGetContextFix) {
            return null;
        }
        initComponentContext();
        return componentContext;
    }

    /**
     * Provides the default view model factory for this Fragment, delegating to the superclass factory.
     */
    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // delegate is the default factory provided by superclass
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Views inflated with the cloned inflater also see the component context.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final Object generatedComponent() {
        // The lock is taken only while the manager is still null, and the second check inside it
        // ensures that only one manager is ever created.
        if (Objects.isNull(componentManager)) {
            synchronized (componentLock) {
                if (Objects.isNull(componentManager)) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    /**
     * Injection is performed on the first attach.
     *
     * @see GeneratedComponentManager
     */
    @CallSuper
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initComponentContext();
        if (!injected) {
            injected = true;
            FragmentInjector injector = (FragmentInjector) generatedComponent();
            // Fails unless this is the add-device fragment
            MPopAddDeviceFragment fragment = (MPopAddDeviceFragment) this;
            injector.inject();
        }
    }
}
