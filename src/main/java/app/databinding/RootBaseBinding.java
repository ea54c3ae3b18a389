/*
 * Abstract base for bindings whose only kept view is a root ConstraintLayout, with no observed
 * local fields.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class RootBaseBinding extends ViewDataBinding {

  /**
   * Always 0, set in the static block.
   */
  public static final int DEFAULT_VALUE;

  @NonNull
  public final ConstraintLayout rootLayout;

  static {
    DEFAULT_VALUE = 0;
  }

  public RootBaseBinding(Object localFieldCount, View boundView, ConstraintLayout rootLayout) {
    super(localFieldCount, boundView, 0);
    this.rootLayout = rootLayout;
  }
}
