/*
 * Abstract data binding that holds one floating action button and a bindable PreferenceService
 * item. Subclasses implement setItem so that it stores the item and schedules a rebind, and
 * inflate builds a binding from the activity_contact_info layout.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.github.clans.fab.FloatingActionButton;

import app.device.PreferenceService;
import android.view.LayoutInflater;
import androidx.databinding.DataBindingUtil;
import fenvotor.com.saltim.R;

public abstract class ActionButtonBinding extends ViewDataBinding {
  public ActionButtonBinding(Object _bindingComponent, View _root,
      FloatingActionButton actionButton) {
    // The zero is the number of observable local fields this binding registers.
    super(_bindingComponent, _root, 0);
    this.actionButton = actionButton;
  }

  public abstract void setItem(@Nullable PreferenceService item);

  @NonNull
  public final FloatingActionButton actionButton;

  @Bindable
  public PreferenceService mItem;

  @Nullable
  public PreferenceService getItem() {
    return mItem;
  }

  @NonNull
  public static ActionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and attach set to false, using the default binding component, so
    // the caller must add the returned root view to a hierarchy itself.
    return ViewDataBinding.<ActionButtonBinding>inflateInternal(inflater, R.layout.activity_contact_info, null, false,
        DataBindingUtil.getDefaultComponent());
  }
}
