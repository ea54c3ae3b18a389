/*
 * Abstract binding with a root ConstraintLayout and a bindable CallActionButtons item. Subclasses
 * such as CallActivityBinding implement setItem, and getItem returns the stored field.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.calls2.CallActionButtons;

public abstract class ItemRowBinding extends ViewDataBinding {
  public ItemRowBinding(Object _bindingComponent, View _root,
      ConstraintLayout rootLayout) {
    super(_bindingComponent, _root, 0);
    this.rootLayout = rootLayout;
  }

  public abstract void setItem(@Nullable CallActionButtons item);

  @Nullable
  public CallActionButtons getItem() {
    return mItem;
  }

  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Public, so a direct write skips setItem's dirty flag and rebind request.
   */
  @Bindable
  public CallActionButtons mItem;
}
