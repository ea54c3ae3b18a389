package app.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

public abstract class InjectableFragmentBase extends ChatFragment {
  public boolean injected = false;
  public boolean contextReady2;
  public af.i_2.a_2 componentManager2;

  private void initComponentManager2() {
    if (componentManager2 == null) {
      Context context = super.getContext();
      this.componentManager2 = new af.i_2.a_2(context, this);

      contextReady2 = xe.a_2.a(super.getContext());
    }
  }

  @Override
  public final Context getContext() {
    // Returns null only when there is no framework context and contextReady2 is false.
    if (super.getContext() == null && !contextReady2) {
      return null;
    }
    initComponentManager2();
    return componentManager2;
  }

  // Injects this fragment's dependencies only once
  @Override
  public void inject() {
    // Requires h() to return a FragmentInjectorEntryPoint and this fragment to be a
    // FragmentInjectTarget; otherwise the casts throw ClassCastException.
    if (!injected) {
      injected = true;
      ((FragmentInjectorEntryPoint) h()).inject((FragmentInjectTarget)
          this);
    }
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    // super.onAttach can route into onAttach(Activity), so the guards make the second pass a
    // no-op.
    super.onAttach(context);

    initComponentManager2();
    inject();
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(new af.i_2.a_2(inflater, this));
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before initComponentManager2 runs, so a first attach passes the check.
    af.i_2.a_2 componentManager = this.componentManager2;
    e1.b_2.a(componentManager == null || af.f_2.b(componentManager) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    initComponentManager2();

    inject();
  }
}
