/*
 * Wires a ProfileFragment into Hilt: the fragment component is created on first use, and a single
 * FragmentContextWrapper over the host context becomes what getContext() returns. Both onAttach
 * overloads build the wrapper and inject through ProfileFragmentInjector, once per instance, and
 * onAttach(Activity) rejects a wrapper from another activity.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

public abstract class ProfileFragmentBase extends Fragment implements GeneratedComponentManager<Object> {
  /**
   * Set before injecting, so the injector never runs twice, even when its first run threw.
   */
  public boolean injected = false;

  /**
   * Captured from FragmentGetContextFix with the wrapper; true keeps getContext() returning the
   * wrapper after the framework context is null.
   */
  public boolean contextReady;

  public ContextWrapper componentManager;

  /**
   * volatile lets the unlocked read in generatedComponent() see a fully built FragmentComponentManager.
   */
  public volatile FragmentComponentManager component;

  public final Object componentLock = new Object();

  // Lazily creates the component manager with double-checked locking
  @Override public final Object generatedComponent() {
    if (component == null) {
      synchronized (componentLock) {
        if (component == null) {
          component = new FragmentComponentManager(this);
        }
      }
    }
    return component.generatedComponent();
  }

  /**
   * Only the first call, while componentManager is null, creates the wrapper and reads the flag.
   */
  public void initComponentManager() {
    if (componentManager == null) {
      Context context = super.getContext();
      this.componentManager = FragmentComponentManager.createContextWrapper(context, this);

      contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public Context getContext() {
    // Null before the first attach, when there is no framework context and contextReady is still
    // false; not final, so subclasses may override it.
    if (super.getContext() == null && !contextReady) {
      return null;
    }
    initComponentManager();
    return componentManager;
  }

  /**
   * final: the default ViewModel factory stays Hilt's, built around the framework's default.
   */
  @Override
  public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    initComponentManager();
    if (!injected) {
      injected = true;
      ((ProfileFragmentInjector) generatedComponent()).inject(
          ((ProfileFragment) ProfileFragmentBase.this));
    }
  }

  @Override public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Each call wraps a new FragmentContextWrapper, so inflated views get that context instead of the host's.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper componentManager = this.componentManager;
    // No wrapper yet passes the check; a wrapper made for activity A fails it when the fragment
    // attaches to activity B.
    Preconditions.checkState(componentManager == null || FragmentComponentManager.findActivity(componentManager) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    initComponentManager();
    if (!injected) {
      injected = true;
      ((ProfileFragmentInjector) generatedComponent()).inject(
          ((ProfileFragment) ProfileFragmentBase.this));
    }
  }
}
