/*
 * Abstract binding for a row with a name TextView and a root ConstraintLayout, carrying a bindable
 * CallActionButtons item whose setter a subclass provides.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.calls2.CallActionButtons;

public abstract class ListItemBinding extends ViewDataBinding {
  public ListItemBinding(Object _bindingComponent, View _root,
      TextView nameText, ConstraintLayout rootLayout) {
    // Zero observable local fields are registered; the views arrive already mapped from the
    // subclass.
    super(_bindingComponent, _root, 0);
    this.nameText = nameText;
    this.rootLayout = rootLayout;
  }

  public abstract void setItem(@Nullable CallActionButtons item);

  @Nullable
  public CallActionButtons getItem() {
    return mItem;
  }

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Writing this public field directly skips the subclass setter's rebind request.
   */
  @Bindable
  public CallActionButtons mItem;
}
