package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.github.clans.fab.FloatingActionButton;

import services.PreferenceService;

/**
 * Base for layouts with one floating action button tied to a PreferenceService item.
 */
public abstract class ActionButtonBinding extends ViewDataBinding {
  public ActionButtonBinding(Object _bindingComponent, View _root,
      FloatingActionButton actionButton) {
    super(_bindingComponent, _root, 0);
    this.actionButton = actionButton;
  }

  /**
   * Implementations store the item in mItem and schedule a rebind.
   */
  public abstract void setItem(@Nullable PreferenceService item);

  @NonNull
  public final FloatingActionButton actionButton;

  @Bindable
  public PreferenceService mItem;
}
