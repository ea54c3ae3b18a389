/*
 * Adds a second, fragment-specific context wrapper and a one-time injection on top of
 * MessagesFragment. Both onAttach overloads build componentManager2 around what the superclass's
 * getContext() returns and then call inject(), which casts the component to
 * FragmentInjectorEntryPoint and passes this fragment. getContext() is final here and returns that
 * wrapper.
 */
package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.Preconditions;

public abstract class InjectableFragmentBase extends MessagesFragment {
  /**
   * Set before the injector call, so inject() runs the injector at most once per instance, even if
   * that call throws.
   */
  public boolean injected = false;
  /**
   * FragmentGetContextFix flag read when componentManager2 is built; true keeps getContext()
   * returning it after the framework context is null.
   */
  public boolean contextReady2;
  public ContextWrapper componentManager2;

  private void initComponentManager2() {
    if (componentManager2 == null) {
      Context context = super.getContext();
      this.componentManager2 = FragmentComponentManager.createContextWrapper(context, this);

      contextReady2 = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final Context getContext() {
    // Null only before any framework context exists and while contextReady2 is false.
    if (super.getContext() == null && !contextReady2) {
      return null;
    }
    initComponentManager2();
    return componentManager2;
  }

  // Injects this fragment's dependencies only once
  @Override
  public void inject() {
    // Requires generatedComponent() to return a FragmentInjectorEntryPoint and this fragment to be a
    // FragmentInjectTarget; otherwise the casts throw ClassCastException.
    if (!injected) {
      injected = true;
      ((FragmentInjectorEntryPoint) generatedComponent()).inject((FragmentInjectTarget)
          this);
    }
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    initComponentManager2();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper componentManager = this.componentManager2;
    // A first attach passes with componentManager2 still null; a wrapper from activity A fails the
    // check on activity B.
    Preconditions.checkState(componentManager == null || FragmentComponentManager.findActivity(componentManager) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    initComponentManager2();

    inject();
  }
}
