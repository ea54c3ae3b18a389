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
 * inject() casts this to ChatFragment and the result of h() to ChatFragmentInjector; a mismatch
 * throws ClassCastException.
 */
public abstract class ChatFragmentBase extends Fragment implements df.b_2 {
  public boolean injected = false;

  public boolean contextReady;

  public af.i_2.a_2 componentManager;

  /**
   * volatile lets the unlocked read in h() see a fully built af.f_2.
   */
  public volatile af.f_2 component;

  public final Object componentLock = new Object();

  // Lazily creates the component manager with double-checked locking
  @Override public final Object h() {
    if (component == null) {
      synchronized (componentLock) {
        if (component == null) {
          component = new af.f_2(this);
        }
      }
    }
    return component.h();
  }

  public void initComponentManager() {
    if (componentManager == null) {
      Context context = super.getContext();
      this.componentManager = new af.i_2.a_2(context, this);

      contextReady = xe.a_2.a(super.getContext());
    }
  }

  /**
   * Not final, so subclasses may override it.
   */
  @Override
  public Context getContext() {
    if (super.getContext() == null && !contextReady) {
      return null;
    }
    initComponentManager();
    return componentManager;
  }

  @Override
  public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ze.a_2.b(this, super.getDefaultViewModelProviderFactory());
  }

  /**
   * The flag is set before injecting, so later calls are no-ops even if the first injection
   * throws.
   */
  public void inject() {
    if (!injected) {
      injected = true;
      ((ChatFragmentInjector) h()).inject(
          ((ChatFragment) ChatFragmentBase.this));
    }
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    // super.onAttach can call onAttach(Activity) first; the guards keep the second pass from
    // repeating setup.
    super.onAttach(context);

    initComponentManager();
    inject();
  }

  @Override public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(new af.i_2.a_2(inflater, this));
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before initComponentManager, so a first attach passes the check.
    af.i_2.a_2 componentManager = this.componentManager;
    e1.b_2.a(componentManager == null || af.f_2.b(componentManager) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    initComponentManager();
    inject();
  }
}
